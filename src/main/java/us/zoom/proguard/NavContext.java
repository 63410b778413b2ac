package us.zoom.proguard;

/** Navigation context of a chat screen (which product area it belongs to). */
public abstract class NavContext {
}
