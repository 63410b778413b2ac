package com.belrozo.videobox.fragment;

import android.os.Bundle;

/** Details of one message (plain screen: shows what it was handed). */
public class MMMessageInfoFragment extends SimpleArgsFragment {
    public static MMMessageInfoFragment newInstance(Bundle args) {
        return withArgs(new MMMessageInfoFragment(), args);
    }
}
