// Stand-in for the native 3D-avatar engine: keeps the avatars and the applied / edited one in
// memory and reports finished downloads through ZmConfCallback.
package com.belrozo.videobox.conference.jni;

import java.util.ArrayList;
import java.util.List;

import us.zoom.proguard.AvatarItem;

public class Avatar3DEngine {
    private final ZmConfCallback mCallback;
    private final List<AvatarItem> mAvatars = new ArrayList<>();
    private boolean mCustomAvatarDeletable = true;
    private AvatarItem mApplied;
    private AvatarItem mEditing;

    public Avatar3DEngine(ZmConfCallback callback) {
        mCallback = callback;
    }

    public void addAvatar(AvatarItem item) {
        mAvatars.add(item);
    }

    public List<AvatarItem> getAvatars() {
        return new ArrayList<>(mAvatars);
    }

    public boolean isCustomAvatarDeletable() {
        return mCustomAvatarDeletable;
    }

    public void setCustomAvatarDeletable(boolean deletable) {
        mCustomAvatarDeletable = deletable;
    }

    public AvatarItem getAppliedAvatar() {
        return mApplied;
    }

    public AvatarItem getEditingAvatar() {
        return mEditing;
    }

    public boolean applyAvatar(AvatarItem item) {
        if (!mAvatars.contains(item)) {
            return false;
        }
        mApplied = item;
        return true;
    }

    /** Only custom avatars can be edited. */
    public boolean editAvatar(AvatarItem item) {
        if (!item.isCustomAvatar() || !mAvatars.contains(item)) {
            return false;
        }
        mEditing = item;
        return true;
    }

    public boolean deleteAvatar(AvatarItem item) {
        if (!item.isCustomAvatar() || !mCustomAvatarDeletable || !mAvatars.remove(item)) {
            return false;
        }
        if (mApplied == item) {
            mApplied = null;
        }
        if (mEditing == item) {
            mEditing = null;
        }
        return true;
    }

    /** Downloads the elements of an avatar; it succeeds when the engine holds that avatar. */
    public void downloadAvatar(int type, int index) {
        mCallback.onCustom3DAvatarAllElementsInAvatarDownloaded(find(type, index) != null, type, index);
    }

    /** Downloads face-makeup data of the given category for an avatar the engine holds. */
    public void downloadFaceMakeup(int type, int index, int category) {
        mCallback.onFaceMakeupDataDownloaded(find(type, index) != null, type, index, category);
    }

    private AvatarItem find(int type, int index) {
        for (AvatarItem item : mAvatars) {
            if (item.getType() == type && item.getIndex() == index) {
                return item;
            }
        }
        return null;
    }
}
