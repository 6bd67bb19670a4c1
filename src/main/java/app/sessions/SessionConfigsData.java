/*
 * Immutable value holder for session settings plus cache bookkeeping, with equality based on the
 * values of all five fields. Any field may be null; equals, hashCode and toString all accept null
 * fields.
 */
package app.sessions;

import kotlin.jvm.internal.Intrinsics;

public final class SessionConfigsData {

  private final Boolean sessionEnabled;

  private final Double samplingRate;

  private final Integer restartTimeout;

  private final Integer cacheDuration;

  private final Long cacheUpdatedTime;

  public SessionConfigsData(Boolean sessionEnabled, Double samplingRate, Integer restartTimeout, Integer cacheDuration, Long cacheUpdatedTime) {
    this.sessionEnabled = sessionEnabled;
    this.samplingRate = samplingRate;
    this.restartTimeout = restartTimeout;
    this.cacheDuration = cacheDuration;
    this.cacheUpdatedTime = cacheUpdatedTime;
  }

  public final Integer getCacheDuration() {
    return cacheDuration;
  }

  public final Long getCacheUpdatedTime() {
    return cacheUpdatedTime;
  }

  public final Boolean isSessionEnabled() {
    return sessionEnabled;
  }

  public final Integer getRestartTimeout() {
    return restartTimeout;
  }

  public final Double getSamplingRate() {
    return samplingRate;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof SessionConfigsData)) {
      return false;
    }
    SessionConfigsData sessionConfigsData = (SessionConfigsData) other;
    // Intrinsics.areEqual is null-safe: two null fields count as equal, and null never equals a
    // value.
    if (!Intrinsics.areEqual(sessionEnabled, sessionConfigsData.sessionEnabled)) {
      return false;
    }
    if (!Intrinsics.areEqual(samplingRate, sessionConfigsData.samplingRate)) {
      return false;
    }
    if (!Intrinsics.areEqual(restartTimeout, sessionConfigsData.restartTimeout)) {
      return false;
    }
    if (!Intrinsics.areEqual(cacheDuration, sessionConfigsData.cacheDuration)) {
      return false;
    }
    if (!Intrinsics.areEqual(cacheUpdatedTime, sessionConfigsData.cacheUpdatedTime)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    Boolean bool = sessionEnabled;
    // Each field's hash is added and the sum multiplied by 31 before the next field, with null
    // adding 0. For example, all fields null gives 0.
    int result = ((bool == null) ? 0 : bool.hashCode()) * 31;
    Double dbl = samplingRate;
    result = (result + ((dbl == null) ? 0 : dbl.hashCode())) * 31;
    Integer number = restartTimeout;
    result = (result + ((number == null) ? 0 : number.hashCode())) * 31;
    number = cacheDuration;
    result = (result + ((number == null) ? 0 : number.hashCode())) * 31;
    Long lng = cacheUpdatedTime;
    return result + ((lng == null) ? 0 : lng.hashCode());
  }

  @Override
  public String toString() {
    // The labels here (SessionConfigs, sessionSamplingRate, sessionRestartTimeout) differ from the
    // class and field names, so searches in logs must use these strings.
    return "SessionConfigs(sessionEnabled=" + sessionEnabled + ", sessionSamplingRate=" + samplingRate + ", sessionRestartTimeout=" + restartTimeout + ", cacheDuration=" + cacheDuration + ", cacheUpdatedTime=" + cacheUpdatedTime + ")";
  }
}
