package us.zoom.uicommon.activity;

import androidx.fragment.app.FragmentActivity;

/** Base of the app's activities. */
public class ZMActivity extends FragmentActivity {
}
