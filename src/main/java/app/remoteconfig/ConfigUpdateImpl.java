/*
 * Holds the set of keys changed by a remote config update, rejecting a null set. It compares equal
 * to any ConfigUpdate whose key set is equal.
 */
package app.remoteconfig;

import com.google.firebase.remoteconfig.ConfigUpdate;

import java.util.Set;

final class ConfigUpdateImpl extends ConfigUpdate {

  private final Set<String> updatedKeys;

  ConfigUpdateImpl(Set<String> updatedKeys) {
    if (updatedKeys == null) {
      throw new NullPointerException("Null updatedKeys");
    }
    this.updatedKeys = updatedKeys;
  }

  /** The keys that changed in this update. */
  @Override
  public Set<String> getUpdatedKeys() {
    return updatedKeys;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ConfigUpdate) {
      ConfigUpdate that = (ConfigUpdate) o;
      return updatedKeys.equals(that.getUpdatedKeys());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Equal key sets give equal results here, which keeps hashCode consistent with equals.
    return updatedKeys.hashCode() ^ 1000003;
  }

  @Override
  public String toString() {
    return "ConfigUpdate{updatedKeys=" + updatedKeys + "}";
  }
}
