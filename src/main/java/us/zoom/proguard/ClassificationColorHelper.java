package us.zoom.proguard;

import us.zoom.videomeetings.R;

/** Colours of a chat's classification label. */
public final class ClassificationColorHelper {
    private ClassificationColorHelper() {
    }

    /**
     * Colour code 1 green, 2 blue, 3 orange, 4 red, anything else gray. For the label's background
     * (forBackground) the code's colour; otherwise the text colour drawn on it, white.
     */
    public static int getColorRes(int color, boolean forBackground) {
        if (!forBackground) {
            return R.color.zm_white;
        }
        switch (color) {
            case 1:
                return R.color.zm_classification_green;
            case 2:
                return R.color.zm_classification_blue;
            case 3:
                return R.color.zm_classification_orange;
            case 4:
                return R.color.zm_classification_red;
            default:
                return R.color.zm_classification_gray;
        }
    }
}
