package us.zoom.proguard;

/** A bus message; T is the type of what it carries. */
public class MessageEvent<T> {
}
