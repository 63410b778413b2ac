package us.zoom.proguard;

/** A request to send into a chat session: text and an optional GIF image path. */
public class ChatSessionRequest {
    public final String requestText;
    public final String gifImgPath;

    public ChatSessionRequest(String requestText, String gifImgPath) {
        this.requestText = requestText;
        this.gifImgPath = gifImgPath;
    }
}
