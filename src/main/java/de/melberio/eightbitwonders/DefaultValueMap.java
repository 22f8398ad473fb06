/*
 * Keeps keys in insertion order, and its get returns the fixed default both for an absent key and
 * for a key mapped to null.
 */
package de.melberio.eightbitwonders;

import java.util.LinkedHashMap;

/**
 * A HashMap with a default value.
 */
public class DefaultValueMap<K, V> extends LinkedHashMap<K, V> {
  private final V defaultValue;
  public DefaultValueMap(V defaultValue) {
    this.defaultValue = defaultValue;
  }
  
  @Override
  public final V get(Object key) {
    return containsKey(key) ? (super.get(key) != null ? super.get(key) : defaultValue) : defaultValue;
  }
}
