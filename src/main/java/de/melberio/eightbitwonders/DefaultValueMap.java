package de.melberio.eightbitwonders;

import java.util.LinkedHashMap;

/**
 * A HashMap with a default value.
 */
public class DefaultValueMap extends LinkedHashMap {
  private final Object defaultValue;
  public DefaultValueMap(Object defaultValue) {
    this.defaultValue = defaultValue;
  }
  
  /**
   * A null value stored under a key also yields the default.
   */
  @Override
  public final Object get(Object key) {
    return containsKey(key) ? (super.get(key) != null ? super.get(key) : defaultValue) : defaultValue;
  }
}
