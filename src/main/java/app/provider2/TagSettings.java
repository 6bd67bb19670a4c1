package app.provider2;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The tags registered for the whole process, beside those the components provide.
 */
public final class TagSettings {
    private static final TagSettings INSTANCE = new TagSettings();

    private final Set<Tag> tags = Collections.synchronizedSet(new HashSet<>());

    private TagSettings() {
    }

    public static TagSettings getInstance() {
        return INSTANCE;
    }

    public Set<Tag> getTags() {
        return tags;
    }
}
