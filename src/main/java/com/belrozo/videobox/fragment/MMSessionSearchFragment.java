package com.belrozo.videobox.fragment;

import android.os.Bundle;

/** Search within one chat session (plain screen: shows what it was handed). */
public class MMSessionSearchFragment extends SimpleArgsFragment {
    public static MMSessionSearchFragment newInstance(Bundle args) {
        return withArgs(new MMSessionSearchFragment(), args);
    }
}
