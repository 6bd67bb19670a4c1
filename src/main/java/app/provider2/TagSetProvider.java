package app.provider2;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.util.Iterator;
import java.util.Set;

public class TagSetProvider implements UserAgentPublisher {

    private final String tagsText;
    private final TagSettings settings;

    TagSetProvider(Set tags, TagSettings settings) {
        // The injected tags are rendered once here. Only the global settings tags are re-read on
        // each getUserAgent call.
        this.tagsText = describeSet(tags);
        this.settings = settings;
    }

    public static Component componentDefinition() {
        return Component.builder(UserAgentPublisher.class)
                .add(Dependency.setOf(Tag.class))
                .factory(TagSetProvider::create)
                .build();
    }

    private static UserAgentPublisher create(ComponentContainer container) {

        return new TagSetProvider(
                container.setOf(Tag.class),
                TagSettings.getInstance()
        );
    }

    // Formato "clave/valor" separado por espacios
    private static String describeSet(Set tags) {
        // Entries are joined by single spaces with no trailing separator, e.g. {a=1, b=2} gives
        // "a/1 b/2". An empty set gives "". The order follows the set's iterator.
        StringBuilder sb = new StringBuilder();
        Iterator i = tags.iterator();
        while (i.hasNext()) {
            Tag t = (Tag) i.next();
            sb.append(t.getKey()).append('/').append(t.getValue());
            if (i.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    @Override
    public String getUserAgent() {
        // Los tags de la configuracion global se anaden solo si hay alguno
        if (settings.getTags().isEmpty()) {
            return tagsText;
        }
        return tagsText + " " + describeSet(settings.getTags());
    }
}
