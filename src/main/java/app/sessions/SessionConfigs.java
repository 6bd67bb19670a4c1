/*
 * Source of optional session settings, where null means the source holds no value.
 */
package app.sessions;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface SessionConfigs {

  public Boolean isSessionEnabled();

  public Double getSamplingRate();

  public Object fetchDefaults(Continuation continuation);

  public timing.TimeSpan getRestartTimeout();

  /**
   * Default implementations shared by the implementing classes.
   */
  abstract class SessionConfigDefaults {
    /**
     * Finishes at once with Unit, so a source that has nothing to fetch can delegate here.
     */
    public static Object fetchDefaults(
            SessionConfigs configs, Continuation continuation
    ) {
      return Unit.INSTANCE;
    }
  }
}
