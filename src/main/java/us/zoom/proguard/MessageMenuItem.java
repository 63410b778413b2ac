/*
 * Holds a label and action id with optional styling: a colour and disabled state, or an icon path
 * and shortcut parameter for chat-app entries. Of its fields only singleLine can change after
 * construction.
 */
package us.zoom.proguard;

/** One entry of a message's long-press menu. */
public class MessageMenuItem {
    private final String label;
    private final int action;
    private int textColor;
    private boolean disabled;
    /**
     * iconPath and shortcutParam are set only by the shortcut constructor; textColor and disabled
     * stay 0 and false there.
     */
    private String iconPath;
    private ChatAppShortcutParam shortcutParam;
    private boolean singleLine;

    public MessageMenuItem(String label, int action) {
        this.label = label;
        this.action = action;
    }

    /** textColor 0 keeps the default colour. */
    public MessageMenuItem(String label, int action, int textColor, boolean disabled) {
        // Delegation sets label and action the same way in every constructor.
        this(label, action);
        this.textColor = textColor;
        this.disabled = disabled;
    }

    /** A chat-app shortcut entry with its icon file. */
    public MessageMenuItem(String label, int action, String iconPath, ChatAppShortcutParam shortcutParam) {
        this(label, action);
        this.iconPath = iconPath;
        this.shortcutParam = shortcutParam;
    }

    public void setSingleLine(boolean singleLine) {
        this.singleLine = singleLine;
    }

    public boolean isSingleLine() {
        return singleLine;
    }

    public String getLabel() {
        return label;
    }

    public int getAction() {
        return action;
    }

    public int getTextColor() {
        return textColor;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public String getIconPath() {
        return iconPath;
    }

    public ChatAppShortcutParam getShortcutParam() {
        return shortcutParam;
    }
}
