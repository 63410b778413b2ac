package com.belrozo.videobox.conference.jni;

/** Conference callbacks from the native side; each does nothing unless overridden. */
public interface IZmConfCallback {
    default void onCustom3DAvatarAllElementsInAvatarDownloaded(boolean result, int type, int index) {
    }

    default void onCustom3DAvatarAllElementsInDefaultComponentDownloaded(boolean result) {
    }

    default void onFaceMakeupDataDownloaded(boolean result, int type, int index, int category) {
    }
}
