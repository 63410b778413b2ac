/*
 * A vertical LinearLayout is rebuilt on each setContent as a bubble. It holds an arrow glyph, a
 * bold title, a message and an optional content view. For UP the arrow is added first and for DOWN
 * last, so the arrow sits at the edge that faces the anchor.
 */
package com.belrozo.videobox.view.mm.sticker;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import us.zoom.videomeetings.R;

/** A bubble with a title, a message, optional content and an arrow toward what it explains. */
public class PMCStickerView extends LinearLayout {
    /** UP: the arrow points up, the bubble sits below its anchor; DOWN: the reverse. */
    public enum StickerDirection { UP, DOWN }

    public PMCStickerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // Converts 12dp to pixels. At a density of 2 this is 24px on the sides and bottom and 12px
        // on top.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad / 2, pad, pad);
        setBackgroundColor(getResources().getColor(R.color.zm_white, null));
    }

    public void setContent(int titleRes, int messageRes, View content, StickerDirection direction) {
        // Clears the earlier children, so repeated calls replace the bubble instead of stacking a
        // second copy below it.
        removeAllViews();
        TextView arrow = text(direction == StickerDirection.UP ? "\u25B2" : "\u25BC");
        if (direction == StickerDirection.UP) {
            addView(arrow);
        }
        TextView title = text(getResources().getString(titleRes));
        title.setTypeface(Typeface.DEFAULT_BOLD);
        addView(title);
        addView(text(getResources().getString(messageRes)));
        if (content != null) {
            // A view that still has a parent makes addView throw, so the content is first detached
            // from whatever layout holds it.
            if (content.getParent() instanceof ViewGroup) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            addView(content);
        }
        if (direction == StickerDirection.DOWN) {
            addView(arrow);
        }
    }

    /**
     * Makes a plain TextView in the primary text colour. Title and arrow change its style
     * afterwards if they need to.
     */
    private TextView text(CharSequence value) {
        TextView view = new TextView(getContext());
        view.setTextColor(getResources().getColor(R.color.zm_v2_txt_primary, null));
        view.setText(value);
        return view;
    }
}
