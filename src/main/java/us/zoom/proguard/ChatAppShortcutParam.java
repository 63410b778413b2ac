/*
 * Holds the settings of one chat-app shortcut as private fields, each read and written through its
 * own getter and setter. No setter checks or changes its value, and nothing is filled in at
 * construction. Until they are set, strings stay null, ints stay 0 and flags stay false.
 */
package us.zoom.proguard;

/** What a chat-app shortcut entry runs: the app, its action, and the message it was opened on. */
public class ChatAppShortcutParam {
    /**
     * Each of these ten strings stays null until its setter is called.
     */
    private String robotJid, zoomAppId, link, sessionId, messageId, contextId, actionId, title, label, action;
    /** sessionType: 12 group, 11 one-to-one. */
    private int sessionType, source;
    /**
     * Both flags start false until set.
     */
    private boolean hideApp, hideTitle;

    public String getRobotJid() { return robotJid; }
    public void setRobotJid(String robotJid) { this.robotJid = robotJid; }
    public String getZoomAppId() { return zoomAppId; }
    public void setZoomAppId(String zoomAppId) { this.zoomAppId = zoomAppId; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public int getSessionType() { return sessionType; }
    /**
     * Accepts any int. Nothing limits it to 12 or 11.
     */
    public void setSessionType(int sessionType) { this.sessionType = sessionType; }
    public String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }
    public String getMessageId() { return messageId; }
    public void setMessageId(String messageId) { this.messageId = messageId; }
    public String getContextId() { return contextId; }
    public void setContextId(String contextId) { this.contextId = contextId; }
    public int getSource() { return source; }
    /**
     * Stored as given, with no range check.
     */
    public void setSource(int source) { this.source = source; }
    public String getActionId() { return actionId; }
    public void setActionId(String actionId) { this.actionId = actionId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getAction() { return action; }
    public void setAction(String action) { this.action = action; }
    public boolean isHideApp() { return hideApp; }
    public void setHideApp(boolean hideApp) { this.hideApp = hideApp; }
    public boolean isHideTitle() { return hideTitle; }
    public void setHideTitle(boolean hideTitle) { this.hideTitle = hideTitle; }
}
