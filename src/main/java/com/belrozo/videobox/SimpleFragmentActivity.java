/*
 * Opens a fragment in its own screen. A starter packs the fragment's class name and its argument
 * bundle into the intent through intent(), and onCreate reads them back, builds the fragment by
 * name and adds it to the content view. Because intent() takes the activity class, a subclass can
 * be the host.
 */
package com.belrozo.videobox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import us.zoom.uicommon.activity.ZMActivity;

/** Hosts one fragment, named with its arguments in the starting intent. */
public class SimpleFragmentActivity extends ZMActivity {
    private static final String EXTRA_FRAGMENT = "fragmentClass";
    private static final String EXTRA_ARGS = "fragmentArgs";

    /**
     * The result comes back to the calling fragment's onActivityResult with requestCode.
     */
    public static void show(Fragment caller, Class<? extends Fragment> cls, Bundle args, int requestCode) {
        caller.startActivityForResult(intent(caller.requireContext(), SimpleFragmentActivity.class, cls, args), requestCode);
    }

    public static void show(Context caller, Class<? extends Fragment> cls, Bundle args) {
        Intent intent = intent(caller, SimpleFragmentActivity.class, cls, args);
        // Starting an activity from a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(caller instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        caller.startActivity(intent);
    }

    static Intent intent(Context context, Class<? extends Activity> host, Class<? extends Fragment> cls, Bundle args) {
        return new Intent(context, host).putExtra(EXTRA_FRAGMENT, cls.getName()).putExtra(EXTRA_ARGS, args);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String name = getIntent().getStringExtra(EXTRA_FRAGMENT);
        // On recreation the fragment manager restores the fragment itself, so adding another would
        // show two. Without a class name the screen stays empty.
        if (savedInstanceState != null || name == null) {
            return;
        }
        // The factory builds the fragment from its class name through its no-argument constructor.
        Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), name);
        fragment.setArguments(getIntent().getBundleExtra(EXTRA_ARGS));
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
    }
}
