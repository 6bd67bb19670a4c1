package app.remoteconfig;

/** A remote config value. */
public interface ConfigValue {


  /** Converts a {@link ConfigValue} to a {@code String}. */
  String asString();


  /** Converts a {@link ConfigValue} to a {@code long}. */
  long asLong();

  /** Converts a {@link ConfigValue} to a {@code double}. */
  double asDouble();


  /** Converts a {@link ConfigValue} to a boolean. */
  boolean asBoolean();

   int asInt();

}
