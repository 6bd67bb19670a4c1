package app.provider2;

import f5.r_2;

import java.util.Iterator;
import java.util.Set;

public class TagSetProvider implements TagSource {

    private final String tagsText;
    private final TagSettings settings;

    TagSetProvider(Set tags, TagSettings settings) {
        // The injected tags are rendered once here. Only the global settings tags are re-read on
        // each getTags call.
        this.tagsText = describeSet(tags);
        this.settings = settings;
    }

    public static f5.c_2 componentDefinition() {
        return f5.c_2.e(TagSource.class)
                .b(r_2.o(Tag.class))
                .f(TagSetProvider::create)
                .d();
    }

    private static TagSource create(f5.e_2 container) {

        return new TagSetProvider(
                container.c(Tag.class),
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
    public String getTags() {
        // Los tags de la configuracion global se anaden solo si hay alguno
        if (settings.getTags().isEmpty()) {
            return tagsText;
        }
        return tagsText + " " + describeSet(settings.getTags());
    }
}
