package com.belrozo.videobox.fragment;

import android.os.Bundle;

/** Forwarding a message (plain screen: shows what it was handed). */
public class MMForwardFragment extends SimpleArgsFragment {
    public static MMForwardFragment newInstance(Bundle args) {
        return withArgs(new MMForwardFragment(), args);
    }
}
