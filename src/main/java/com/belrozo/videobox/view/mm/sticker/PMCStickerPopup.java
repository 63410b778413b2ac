/*
 * A one-use popup shows a PMCStickerView beside an anchor view. show fills the sticker, then
 * places the window below the anchor or, for DOWN, above it. Nothing happens while the popup is
 * already showing or while the anchor is not attached to a window.
 */
package com.belrozo.videobox.view.mm.sticker;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/** Shows a {@link PMCStickerView} in a popup next to an anchor view. */
public class PMCStickerPopup {
    private final PMCStickerView stickerView;
    private final PopupWindow window;

    public PMCStickerPopup(Context context) {
        stickerView = new PMCStickerView(context);
        window = new PopupWindow(stickerView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Returns without a change if the popup is already up or the anchor has no window token,
     * because a PopupWindow cannot be shown over a detached view.
     */
    public void show(View anchor, int titleRes, int messageRes, View content, PMCStickerView.StickerDirection direction) {
        if (window.isShowing() || anchor.getWindowToken() == null) {
            return;
        }
        stickerView.setContent(titleRes, messageRes, content, direction);
        if (direction == PMCStickerView.StickerDirection.UP) {
            window.showAsDropDown(anchor);
        } else {
            // showAsDropDown puts the popup's top at the anchor's bottom, so the offset moves it
            // up by both heights. With an anchor 48px high and a sticker 120px high, yoff is -168,
            // and the sticker's bottom edge meets the anchor's top edge. The measure call fills
            // getMeasuredHeight before the view is laid out.
            stickerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            window.showAsDropDown(anchor, 0, -anchor.getHeight() - stickerView.getMeasuredHeight());
        }
    }

    public boolean isShowing() {
        return window.isShowing();
    }

    public void dismiss() {
        window.dismiss();
    }
}
