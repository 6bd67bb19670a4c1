package app.provider2;

/**
 * Gives the tags as one text, "name/version" entries separated by spaces.
 */
public interface TagSource {
    String getTags();
}
