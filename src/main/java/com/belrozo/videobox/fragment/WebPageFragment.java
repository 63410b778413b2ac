package com.belrozo.videobox.fragment;

import android.os.Bundle;

/** A web page, given by its url and title (plain screen: shows what it was handed). */
public class WebPageFragment extends SimpleArgsFragment {
    public static WebPageFragment newInstance(Bundle args) {
        return withArgs(new WebPageFragment(), args);
    }
}
