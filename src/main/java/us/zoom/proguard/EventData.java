package us.zoom.proguard;

/** The data handed to a ResultListener. */
public class EventData {
}
