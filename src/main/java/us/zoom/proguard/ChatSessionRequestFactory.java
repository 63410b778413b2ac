package us.zoom.proguard;

/** Builds send requests for a chat session. */
public final class ChatSessionRequestFactory {
    private ChatSessionRequestFactory() {
    }

    public static ChatSessionRequest create(String requestText, String gifImgPath) {
        return new ChatSessionRequest(requestText, gifImgPath);
    }
}
