/*
 * The arguments carry the message resource and a finish flag. Both the OK button and a cancel by
 * back press or outside tap lead to close, which finishes the host activity only when the flag is
 * set.
 */
package us.zoom.proguard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/** A message with an OK button; may close the host screen when it goes. */
public class SimpleMessageDialog extends DialogFragment {
    public static SimpleMessageDialog newInstance(int messageRes, boolean finishActivityOnDismiss) {
        SimpleMessageDialog dialog = new SimpleMessageDialog();
        Bundle args = new Bundle();
        args.putInt("messageRes", messageRes);
        args.putBoolean("finishActivityOnDismiss", finishActivityOnDismiss);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(requireArguments().getInt("messageRes"))
                .setPositiveButton(android.R.string.ok, (d, which) -> close())
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        close();
    }

    private void close() {
        FragmentActivity activity = getActivity();
        // getActivity is null once the fragment is detached, and then the finish is skipped.
        if (activity != null && requireArguments().getBoolean("finishActivityOnDismiss")) {
            activity.finish();
        }
    }
}
