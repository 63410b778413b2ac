/*
 * Fans each conference callback out to registered listeners: the native side calls this object,
 * which forwards the same arguments to each listener in registration order.
 */
package com.belrozo.videobox.conference.jni;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Receives the native conference callbacks and passes each on to the registered outer listeners. */
public class ZmConfCallback implements IZmConfCallback {
    /**
     * A copy-on-write list: each dispatch walks a snapshot, so a listener may register or
     * unregister during a callback without a ConcurrentModificationException.
     */
    private final List<IZmConfCallback> mOuterListeners = new CopyOnWriteArrayList<>();

    public void registerOuterListener(IZmConfCallback listener) {
        // A listener already present (by equals) is not added again, so it is called once per
        // callback.
        if (!mOuterListeners.contains(listener)) {
            mOuterListeners.add(listener);
        }
    }

    public void unregisterOuterListener(IZmConfCallback listener) {
        // Removing a listener that is not registered changes nothing.
        mOuterListeners.remove(listener);
    }

    @Override
    public void onCustom3DAvatarAllElementsInAvatarDownloaded(boolean result, int type, int index) {
        for (IZmConfCallback listener : mOuterListeners) {
            listener.onCustom3DAvatarAllElementsInAvatarDownloaded(result, type, index);
        }
    }

    @Override
    public void onCustom3DAvatarAllElementsInDefaultComponentDownloaded(boolean result) {
        for (IZmConfCallback listener : mOuterListeners) {
            listener.onCustom3DAvatarAllElementsInDefaultComponentDownloaded(result);
        }
    }

    @Override
    public void onFaceMakeupDataDownloaded(boolean result, int type, int index, int category) {
        for (IZmConfCallback listener : mOuterListeners) {
            listener.onFaceMakeupDataDownloaded(result, type, index, category);
        }
    }
}
