package us.zoom.proguard;

/** One reaction on a message: the emoji, how many reacted, and whether I did. */
public class ReactionEmoji {
    private final String emoji;
    public int count;
    public boolean mine;

    public ReactionEmoji(String emoji) {
        this.emoji = emoji;
    }

    public String getEmoji() {
        return emoji;
    }
}
