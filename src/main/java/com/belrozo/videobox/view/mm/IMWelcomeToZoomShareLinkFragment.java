/*
 * Companion.newInstance stores an image path and a url as string arguments. onCreateDialog reads
 * them back and shows both, one per line, as the message of an alert dialog. The dialog's OK
 * button has no listener, so tapping it only dismisses the dialog.
 */
package com.belrozo.videobox.view.mm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import us.zoom.videomeetings.R;

/** Dialog that offers a link to share, with the path of its picture. */
public class IMWelcomeToZoomShareLinkFragment extends DialogFragment {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        /**
         * The private constructor keeps the static Companion field the only instance.
         */
        private Companion() {
        }

        public IMWelcomeToZoomShareLinkFragment newInstance(String image, String url) {
            IMWelcomeToZoomShareLinkFragment fragment = new IMWelcomeToZoomShareLinkFragment();
            Bundle args = new Bundle();
            args.putString("image", image);
            args.putString("url", url);
            fragment.setArguments(args);
            return fragment;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireArguments throws IllegalStateException when no arguments were set, so create this
        // dialog through Companion.newInstance.
        Bundle args = requireArguments();
        // String concatenation shows a missing image or url as "null".
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.zm_lbl_share_link)
                .setMessage(args.getString("image") + "\n" + args.getString("url"))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
