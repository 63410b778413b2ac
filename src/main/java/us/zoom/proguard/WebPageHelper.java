/*
 * Packs the url and title into arguments and starts the web page fragment in the generic host
 * activity.
 */
package us.zoom.proguard;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belrozo.videobox.SimpleFragmentActivity;
import com.belrozo.videobox.fragment.WebPageFragment;

/** Opens the in-app web page screen. */
public final class WebPageHelper {
    private WebPageHelper() {
    }

    /**
     * fragment must be attached because requireContext throws otherwise; a null url or title is
     * passed on as it is.
     */
    public static void open(Fragment fragment, String url, String title) {
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("title", title);
        SimpleFragmentActivity.show(fragment.requireContext(), WebPageFragment.class, args);
    }
}
