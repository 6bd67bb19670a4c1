package com.google.firebase.remoteconfig;

import java.util.Set;

// Stand-in for Firebase Remote Config's ConfigUpdate (firebase-config is not served): the keys that
// changed in one remote config update.
public abstract class ConfigUpdate {
  public abstract Set<String> getUpdatedKeys();
}
