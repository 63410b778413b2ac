package com.belrozo.videobox.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.belrozo.videobox.model.ZmBuddyMetaInfo;
import com.belrozo.videobox.ptapp.mm.ZoomMessenger;
import com.belrozo.videobox.view.mm.MMMessageItem;

import us.zoom.proguard.IMMessengerInst;
import us.zoom.proguard.ZmToast;
import us.zoom.videomeetings.R;

/** A chat's input panel for the session in argument "sessionId": a text field, and calls started from it. */
public class MMChatInputFragment extends Fragment {
    /** What the input panel tells its chat screen. */
    public interface OnMessageActionListener {
        void onPanelHidden();

        void scrollToMessage(MMMessageItem msgItem);

        void onInvitationsSent(int count);
    }

    private OnMessageActionListener messageActionListener;
    private Bundle inputPanelArgs;
    private EditText editText;
    private String jumpMessageId;

    public void setMessageActionListener(OnMessageActionListener listener) {
        messageActionListener = listener;
    }

    public void setInputPanelArgs(Bundle args) {
        inputPanelArgs = args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        editText = new EditText(inflater.getContext());
        editText.setHint(R.string.zm_lbl_input_hint);
        return editText;
    }

    private String sessionId() {
        return getArguments() == null ? null : getArguments().getString("sessionId");
    }

    public void startVideoCall() {
        startCall(true);
    }

    public void startAudioCall() {
        startCall(false);
    }

    private void startCall(boolean video) {
        ZoomMessenger messenger = IMMessengerInst.getInstance().getZoomMessenger();
        if (messenger != null && sessionId() != null) {
            messenger.startCall(sessionId(), video);
        }
    }

    /** Puts "@Name " into the text at the cursor. */
    public void insertAtMention(ZmBuddyMetaInfo buddy) {
        if (editText != null && buddy != null) {
            editText.getText().insert(Math.max(editText.getSelectionStart(), 0), "@" + buddy.getScreenName() + " ");
        }
    }

    /** Puts the text in front as a quote ("> " before each line), with the cursor on the line under it. */
    public void insertQuote(CharSequence text) {
        if (editText != null && text != null) {
            String quote = "> " + text.toString().replace("\n", "\n> ") + "\n";
            editText.getText().insert(0, quote);
            editText.setSelection(quote.length());
            editText.requestFocus();
        }
    }

    /** E2E messages need the engine connected; when not, showTip tells the user. */
    public boolean checkE2EReady(boolean showTip) {
        ZoomMessenger messenger = IMMessengerInst.getInstance().getZoomMessenger();
        boolean ready = messenger != null && messenger.isConnectionGood();
        if (!ready && showTip && getContext() != null) {
            ZmToast.show(getContext(), getString(R.string.zm_msg_e2e_not_ready));
        }
        return ready;
    }

    /** The message the chat screen jumped to (the panel's context for what is typed next). */
    public void setJumpMessage(String messageId, boolean isE2E) {
        jumpMessageId = messageId;
    }

    public String getJumpMessageId() {
        return jumpMessageId;
    }

    public void hideKeyboard() {
        Context context = getContext();
        if (editText != null && context != null) {
            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /** The chat screen is closing: the keyboard goes and the screen hears the panel is hidden. */
    public void onParentClose() {
        hideKeyboard();
        if (messageActionListener != null) {
            messageActionListener.onPanelHidden();
        }
    }

    public void onHostFragmentDisappear() {
        hideKeyboard();
    }
}
