/*
 * Builds a Firebase component runtime with a synchronous executor, a component keyed app with
 * version 1.2 and the tag-set provider, then reads the user agent before and after adding a global
 * kotlin tag. The global tag list is a shared singleton, so it is cleared in finally to leave
 * later tests unaffected.
 */
package app.provider2;

import static org.junit.Assert.assertEquals;

import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.platforminfo.UserAgentPublisher;

import org.junit.Test;

/** The user-agent text lists the tags that the components provide, then the global ones. */
public class TagSetProviderTest {

    @Test
    public void listsTheTags() {
        ComponentRuntime runtime = ComponentRuntime.builder(Runnable::run)
                .addComponent(ComponentFactory.byKeys("app", "1.2"))
                .addComponent(TagSetProvider.componentDefinition())
                .build();
        UserAgentPublisher source = runtime.get(UserAgentPublisher.class);
        assertEquals("app/1.2", source.getUserAgent());

        TagSettings.getInstance().getTags().add(Tag.of("kotlin", BuildInfo.getVersionName()));
        try {
            assertEquals("app/1.2 kotlin/" + kotlin.KotlinVersion.CURRENT, source.getUserAgent());
        } finally {
            TagSettings.getInstance().getTags().clear();
        }
    }
}
