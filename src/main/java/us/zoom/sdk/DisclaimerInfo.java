package us.zoom.sdk;

/**
 * DisclaimerInfo class represents the disclaimer information.
 */
public class DisclaimerInfo {
    // a private string variable to store the language of the disclaimer
    private String mLanguage;
    // a private string variable to store the title of the disclaimer
    private String mTitle;
    // a private string variable to store the description of the disclaimer
    private String mDescription;
    // a private string variable to store the link URL of the disclaimer
    private String mLinkUrl;
    // a private string variable to store the link text of the disclaimer
    private String mLinkText;

    /**
     * Constructor for DisclaimerInfo class.
     *
     * @param language    The language of the disclaimer.
     * @param title       The title of the disclaimer.
     * @param description The description of the disclaimer.
     * @param linkUrl     The link URL of the disclaimer.
     * @param linkText    The link text of the disclaimer.
     */
    public DisclaimerInfo(String language, String title, String description, String linkUrl, String linkText) {
        // Values are stored as given without null checks, so every getter may return null. The
        // class has no setters, so the values never change after construction.
        this.mLanguage = language;
        this.mTitle = title;
        this.mDescription = description;
        this.mLinkUrl = linkUrl;
        this.mLinkText = linkText;
    }

    /**
     * Returns the description of the disclaimer.
     *
     * @return The description of the disclaimer.
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Returns the language of the disclaimer.
     *
     * @return The language of the disclaimer.
     */
    public String getLanguage() {
        return mLanguage;
    }

    /**
     * Returns the link text of the disclaimer.
     *
     * @return The link text of the disclaimer.
     */
    public String getLinkText() {
        return mLinkText;
    }

    /**
     * Returns the link URL of the disclaimer.
     *
     * @return The link URL of the disclaimer.
     */
    public String getLinkUrl() {
        return mLinkUrl;
    }

    /**
     * Returns the title of the disclaimer.
     *
     * @return The title of the disclaimer.
     */
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String toString() {
        // Null fields print as 'null' inside the quotes, so a null field cannot be told apart from
        // the literal string "null".
        return "DisclaimerInfo{" +
                "mLanguage='" + mLanguage + '\'' +
                ", mTitle='" + mTitle + '\'' +
                ", mDescription='" + mDescription + '\'' +
                ", mLinkUrl='" + mLinkUrl + '\'' +
                ", mLinkText='" + mLinkText + '\'' +
                '}';
    }
}
