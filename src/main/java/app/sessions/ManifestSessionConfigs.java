/*
 * Reads session settings from the application's manifest meta-data bundle, which the constructor
 * loads once. Each getter returns null when its key is absent, so the caller chooses the default.
 * fetchDefaults delegates to the shared default in SessionConfigs, which finishes at once.
 */
package app.sessions;

import android.content.Context;
import android.os.Bundle;

import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ManifestSessionConfigs implements SessionConfigs {
  /**
   * Never null: it falls back to Bundle.EMPTY when the application declares no meta-data.
   */
  private final Bundle appMetaData;

  @Override
  public Boolean isSessionEnabled() {
    // The boxed result separates an absent key (null) from an explicit false.
    return appMetaData.containsKey("firebase_sessions_enabled")
            ? Boolean.valueOf(appMetaData.getBoolean("firebase_sessions_enabled"))
            : null;
  }

  @Override
  public Double getSamplingRate() {
    return appMetaData.containsKey("firebase_sessions_sampling_rate")
            ? Double.valueOf(appMetaData.getDouble("firebase_sessions_sampling_rate"))
            : null;
  }

  @Override
  public Object fetchDefaults(Continuation continuation) {
    return SessionConfigs.SessionConfigDefaults.fetchDefaults(this, continuation);
  }

  @Override
  public timing.TimeSpan getRestartTimeout() {
    // The value is stored as whole seconds; for example, 30 becomes a 30-second span.
    timing.TimeSpan timeout = appMetaData.containsKey("firebase_sessions_sessions_restart_timeout")
            ? timing.TimeSpan.wrap(timing.TimeSpans.of(appMetaData.getInt("firebase_sessions_sessions_restart_timeout"), timing.TimeSpanUnit.SECONDS))
            : null;
    return timeout;
  }

  public ManifestSessionConfigs(Context context) {
    try {
      Intrinsics.checkNotNullParameter(context, "context");
      // Flag 128 is PackageManager.GET_META_DATA; without it, metaData is not filled in.
      Bundle metaData = context.getPackageManager()
              .getApplicationInfo(context.getPackageName(), 128).metaData;
      appMetaData = metaData != null ? metaData : Bundle.EMPTY;
    } catch (Throwable th) {
      throw rethrow(th);
    }
  }

  /**
   * The unchecked cast to T lets a checked exception such as NameNotFoundException escape a method
   * that doesn't declare it. The return type exists only so callers can write throw rethrow(...).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static final Sentinel sentinel = new Sentinel(null);

  private static final class Sentinel {
    private Sentinel() {
    }

    public Sentinel(DefaultConstructorMarker marker) {
      this();
    }
  }
}
