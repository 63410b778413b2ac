package com.belrozo.videobox.fragment;

import android.os.Bundle;

/** A message thread (plain screen: shows what it was handed). */
public class MMThreadFragment extends SimpleArgsFragment {
    public static MMThreadFragment newInstance(Bundle args) {
        return withArgs(new MMThreadFragment(), args);
    }
}
