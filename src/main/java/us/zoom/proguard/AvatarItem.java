/*
 * Holds an avatar's identity, fixed at construction, plus a downloaded flag that can change later.
 * AvatarUseCase.onItemDownloaded sets that flag on the item whose type and index match.
 */
package us.zoom.proguard;

/** One avatar entry, identified by its type and index. */
public class AvatarItem {
    private final int type;
    private final int index;
    private final boolean customAvatar;
    /**
     * Starts false, and only setDownloaded changes it.
     */
    private boolean downloaded;

    public AvatarItem(int type, int index, boolean customAvatar) {
        this.type = type;
        this.index = index;
        this.customAvatar = customAvatar;
    }

    public int getType() {
        return type;
    }

    public int getIndex() {
        return index;
    }

    public boolean isCustomAvatar() {
        return customAvatar;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    @Override
    public String toString() {
        return "AvatarItem{type=" + type + ", index=" + index + ", custom=" + customAvatar
                + ", downloaded=" + downloaded + '}';
    }
}
