package com.belrozo.videobox;

import android.os.Bundle;

import com.belrozo.videobox.fragment.IMThreadsFragment;

import us.zoom.uicommon.activity.ZMActivity;

/**
 * The app's start: the chat screen for the group or buddy its intent names (extras
 * {@code IMNavigationHelper.EXTRA_GROUP_ID} or {@code EXTRA_BUDDY_JID}); all extras become the screen's arguments.
 */
public class MMChatActivity extends ZMActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            IMThreadsFragment fragment = new IMThreadsFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
