/*
 * Base for the plain screens: withArgs attaches a bundle, and onCreateView turns every entry into
 * a line of one padded TextView, sorted by key.
 */
package com.belrozo.videobox.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.TreeSet;

/** A plain screen that lists what it was handed: one "key: value" line per argument. */
abstract class SimpleArgsFragment extends Fragment {
    /**
     * Returns the fragment it was given, so each subclass's newInstance is a single line.
     */
    static <T extends Fragment> T withArgs(T fragment, Bundle args) {
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        StringBuilder text = new StringBuilder();
        Bundle args = getArguments();
        if (args != null) {
            // The TreeSet sorts the keys alphabetically, so line order does not depend on how the
            // Bundle orders them.
            for (String key : new TreeSet<>(args.keySet())) {
                text.append(key).append(": ").append(args.get(key)).append('\n');
            }
        }
        TextView view = new TextView(inflater.getContext());
        // Converts 16dp to pixels; at density 2.0 that is 32 px on each side.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setText(text);
        return view;
    }
}
