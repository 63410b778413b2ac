package us.zoom.proguard;

/**
 The ResultListener interface defines a callback for handling events.
 
 Implementations of this interface should provide a method to handle an event associated with the callback.
 
 */
public interface ResultListener {
    
    /**
     Called when an event associated with the callback has occurred.
     
     Implementations of this method should handle the event data provided in the EventData object.
     
     @param event The data associated with the event.
     */
    void onEvent(EventData event);
}
