package app.sessions;

import lang.UnitValue;

public interface SessionConfigs {

  public Boolean isSessionEnabled();

  public Double getSamplingRate();

  public Object fetchDefaults(async.SuspendCallback continuation);

  public timing.TimeSpan getRestartTimeout();

  /**
   * Default implementations shared by the implementing classes.
   */
  abstract class SessionConfigDefaults {
    public static Object fetchDefaults(
            SessionConfigs configs, async.SuspendCallback continuation
    ) {
      return UnitValue.INSTANCE;
    }
  }
}
