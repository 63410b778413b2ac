package us.zoom.proguard;

/** EventBus event: go back to the search results. */
public class SearchResultBackEvent {
}
