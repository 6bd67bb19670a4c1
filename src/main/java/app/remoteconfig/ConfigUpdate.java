package app.remoteconfig;

import java.util.Set;

/** The keys that changed in one remote config update. */
public abstract class ConfigUpdate {
  public abstract Set<String> getUpdatedKeys();
}
