package us.zoom.proguard;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import us.zoom.libtools.ZmBaseApplication;

/** Shows a short transient tip. */
public final class TipMessageHelper {
    private TipMessageHelper() {
    }

    /** Shows the tip as a toast; the manager only tells that a screen is there. */
    public static void show(FragmentManager fm, String tip) {
        Context context = ZmBaseApplication.getAppContext();
        if (fm != null && context != null && !ZmStringUtils.isEmptyOrNull(tip)) {
            ZmToast.show(context, tip);
        }
    }
}
