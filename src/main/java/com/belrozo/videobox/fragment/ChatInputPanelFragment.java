package com.belrozo.videobox.fragment;

/** The chat screen's input panel. */
public class ChatInputPanelFragment extends MMChatInputFragment {
}
