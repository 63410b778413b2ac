/*
 * Puts the session, the message's server time and its current reminder into arguments. On dialog
 * creation the reminder picks the preselected choice, and a tapped choice index is turned back
 * into a timeout. The choice array resource and TIMEOUTS must keep the same length and order,
 * because the tapped index reads TIMEOUTS directly.
 */
package us.zoom.proguard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.belrozo.videobox.ptapp.mm.ZoomMessenger;

import java.util.Arrays;

import us.zoom.videomeetings.R;

/** "Remind me" choices for a message (timeouts in minutes); a pick stores the reminder in the engine. */
public class RemindMeSheetFragment extends DialogFragment {
    /**
     * Index-aligned with the choice array; a reminder value not in this list preselects nothing.
     */
    private static final Integer[] TIMEOUTS = {20, 60, 180, 1440};
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        /** timeout: the message's current reminder, 0 for none. */
        public RemindMeSheetFragment newInstance(String sessionId, long serverTime, int timeout) {
            RemindMeSheetFragment fragment = new RemindMeSheetFragment();
            Bundle args = new Bundle();
            args.putString("sessionId", sessionId);
            args.putLong("serverTime", serverTime);
            args.putInt("timeout", timeout);
            fragment.setArguments(args);
            return fragment;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // The int is boxed and compared by value, e.g. timeout 180 gives index 2, while 0 or 45
        // gives -1, which leaves no item checked.
        int checked = Arrays.asList(TIMEOUTS).indexOf(args.getInt("timeout"));
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.zm_lbl_remind_me)
                .setSingleChoiceItems(R.array.zm_remind_me_choices, checked, (dialog, which) -> {
                    ZoomMessenger messenger = IMMessengerInst.getInstance().getZoomMessenger();
                    // Without a messenger the pick is dropped, but the dialog still closes.
                    if (messenger != null) {
                        messenger.getReminderMgr().addReminder(args.getString("sessionId"), args.getLong("serverTime"), TIMEOUTS[which]);
                    }
                    dismiss();
                })
                .create();
    }
}
