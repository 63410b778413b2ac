package us.zoom.proguard;

import android.text.TextUtils;
import android.widget.TextView;

import com.belrozo.videobox.ptapp.IMProtos;

import java.util.List;

/** Title of a group chat built from its member names. */
public final class MucTitleHelper {
    private MucTitleHelper() {
    }

    /**
     * Sets the names joined by the separator (", " when null), followed by " (count)" when showCount,
     * e.g. "Ann, Bob, Cy (3)".
     */
    public static void setMucTitle(IMProtos.MucNameList nameList, int count, TextView textView, List<String> members,
                                   boolean showCount, String separator) {
        String title = TextUtils.join(separator == null ? ", " : separator, members);
        textView.setText(showCount ? title + " (" + count + ")" : title);
    }
}
