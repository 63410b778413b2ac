/*
 * Shows short-duration toasts; the text may be any CharSequence, including styled text.
 */
package us.zoom.proguard;

import android.content.Context;
import android.widget.Toast;

/** Short toasts. */
public final class ZmToast {
    private ZmToast() {
    }

    public static void show(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
