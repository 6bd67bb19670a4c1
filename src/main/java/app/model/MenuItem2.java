package app.model;

/**
 * One entry of the home menu. iconKey selects a downloaded icon; iconRes is a bundled drawable
 * used when there is no key.
 */
public class MenuItem2 {
    public String target;
    public int redirectType;
    public String iconKey;
    public int iconRes;
    public String title;
    public String translationKey;
}
