/*
 * Keeps user options as String, Integer and Boolean values, layered over in-memory session maps
 * and SharedPreferences files for configuration, emulator and global scope. A read checks the
 * session map of its type first, then returns the value from the first search-path file, in
 * configuration, emulator, global order, that holds the key. A write goes to the session map for
 * SESSION, or else to the file opened for that scope, and is dropped when no file is open.
 * setCurrentEmulation opens the emulator and configuration files, rebuilds the search path and
 * clears session values. yamlify and readFromYaml export and import one scope as YAML.
 */
package de.melberio.eightbitwonders;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.TypeDescription;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.introspector.BeanAccess;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Modifiable user options that encapsulate access to the shared preferences.
 */
@androidx.annotation.Keep
public final class Useropts implements Serializable {

    /**
     * Set by setCurrentEmulation; copyToConfiguration uses them to build file names, yamlify
     * writes them into its output, and matches compares against them.
     */
    private String mEmulatorId = null;
    private String mConfigurationId = null;

    /**
     * Search path for values.  Constrains the reading side.
     */
    private final List<SharedPreferences> mSearchpath = new LinkedList<>();

    /**
     * Available values.  Constrains the writing side.
     */
    private final Map<Scope, SharedPreferences> mSharedPrefKeys = new LinkedHashMap<>();

    /**
     * One writer and one reader per value type let TypedPreferences share the same session and
     * lookup logic for String, Integer and Boolean.
     */
    interface PreferenceWriter {
        void write(SharedPreferences p, String key, Object v);
    }

    interface PreferenceReader {
        Object read(SharedPreferences p, String key);
    }

    /**
     * One instance per value type. Session values live only in this instance's map, while other
     * scopes go to the outer Useropts file for that scope, which this inner class reaches through
     * getWritePrefs and getReadPrefs.
     */
    class TypedPreferences implements Serializable {
        /**
         * Insertion-ordered key-to-value map for SESSION scope. Its keys shadow file values of
         * this type only, because each type has its own map.
         */
        private final Map sessionValues;
        private final PreferenceWriter writer;
        private final PreferenceReader reader;

        TypedPreferences(PreferenceWriter writer, PreferenceReader reader) {
            this.writer = writer;
            this.reader = reader;
            sessionValues = new LinkedHashMap<>();
        }

        void put(Scope scope, String key, Object value) {
            if (scope == Scope.SESSION) {
                sessionValues.put(key, value);
            } else {
                SharedPreferences writePrefs = Useropts.this.getWritePrefs(scope);
                // A null here means no file is open for the scope, for example EMULATOR before
                // setCurrentEmulation, and the value is silently dropped.
                if (writePrefs != null) {
                    writer.write(writePrefs, key, value);
                }
            }
        }

        void clearSession() {
            sessionValues.clear();
        }

        /**
         * defaultValue is returned only when neither the session nor any file in the search path holds
         * the key. A stored value of another type makes the reader throw ClassCastException, which
         * the typed getters turn into defaultValue.
         */
        Object getValue(String key, Object defaultValue) {
            // containsKey is used rather than a null check, so a session entry holding null still
            // shadows the files.
            if (sessionValues.containsKey(key)) {
                return sessionValues.get(key);
            } else {
                // The first file that holds the key wins whatever its stored type. So an Integer
                // under a key in the configuration file hides a String under the same key in the
                // global file, and the string getter then returns its default.
                SharedPreferences readPrefs = getReadPrefs(key);
                if (readPrefs != null) {
                    return reader.read(readPrefs, key);
                } else {
                    return defaultValue;
                }
            }
        }

        /**
         * Only the session entry goes; file values for the key stay and become visible again.
         */
        void removeValue(String key) {
            sessionValues.remove(key);
        }
    }

    /**
     * Declared from narrowest to widest, the order in which getScope and the search path check
     * scopes.
     */
    public enum Scope {SESSION, CONFIGURATION, EMULATOR, GLOBAL};

    /*
     * type -> sharedpreferences -> key -> value
     */
    private final TypedPreferences mStringPreferences;

    private final TypedPreferences mIntegerPreferences;

    private final TypedPreferences mBooleanPreferences;

    /**
     * Empties the configuration file for this emulator and configuration pair asynchronously
     * through apply. The name must match the one built by setCurrentEmulation and
     * copyToConfiguration.
     */
    static void delete(Context ctx, String emulatorId, String configurationId) {
        SharedPreferences preferences =
                ctx.getSharedPreferences(ctx.getPackageName() + ".emu_"+emulatorId+".conf_"+configurationId, Context.MODE_PRIVATE);
        preferences.edit().clear().apply();
    }

    /**
     * Same as delete, but commit blocks until the cleared file is written, so the empty state is
     * on disk when the call returns.
     */
    @SuppressLint("ApplySharedPref")
    static void deleteNow(Context ctx, String emulatorId, String configurationId) {
        SharedPreferences preferences =
                ctx.getSharedPreferences(ctx.getPackageName() + ".emu_"+emulatorId+".conf_"+configurationId, Context.MODE_PRIVATE);
        preferences.edit().clear().commit();
    }

    /**
     * Locks on mSearchpath because setCurrentEmulation rebuilds the list under the same lock; null
     * entries are skipped.
     */
    private SharedPreferences getReadPrefs(String key) {
        synchronized (mSearchpath) {
            for (SharedPreferences p : mSearchpath) {
                if (p != null && p.contains(key)) return p;
            }
            return null;
        }
    }

    /**
     * Returns null for SESSION and for any scope whose file has not been opened.
     */
    private SharedPreferences getWritePrefs(Scope scope) {
        return mSharedPrefKeys.get(scope);
    }

    /**
     * Each writer casts and applies asynchronously. The readers' fallbacks of null, 0 and false
     * matter little, since getValue calls a reader only for a file that contains the key. The
     * search path starts empty, so every read returns its default until a file is added.
     */
    Useropts() {
        mStringPreferences =
                new TypedPreferences((p, k, v) -> p.edit().putString(k, (String) v).apply(),
                                     (p, k) -> p.getString(k, null));
        mIntegerPreferences =
                new TypedPreferences((p, k, v) -> p.edit().putInt(k, (Integer) v).apply(),
                                     (p, k) -> p.getInt(k, 0));
        mBooleanPreferences =
                new TypedPreferences((p, k, v) -> p.edit().putBoolean(k, (Boolean) v).apply(),
                                     (p, k) -> p.getBoolean(k, false));
    }

    /**
     * Opens only the global file, both for reading and for writing; emulator and configuration
     * scopes stay closed until setCurrentEmulation.
     */
    Useropts(Context ctx) {
        this();

        SharedPreferences global =
                ctx.getSharedPreferences(ctx.getPackageName() + ".global", Context.MODE_PRIVATE);
        mSharedPrefKeys.put(Scope.GLOBAL, global);
        mSearchpath.clear();
        mSearchpath.add(global);
    }

    /**
     * Collects keys from the whole search path whose stored value has exactly the requested class,
     * and the HashSet merges keys found in several files. A key is listed even when a narrower
     * file holds it with another type, and the returned set is a new mutable one that callers
     * extend.
     */
    private Set<String> getTypeKeys(Class<?> cls) {
        List<String> keys = new LinkedList<>();
        synchronized (mSearchpath) {
            for (SharedPreferences p : mSearchpath) {
                if (p == null)
                    continue;
                for (String k : p.getAll().keySet()) {
                    if (cls == String.class && p.getAll().get(k) instanceof String) {
                        keys.add(k);
                    }
                    if (cls == Integer.class && p.getAll().get(k) instanceof Integer) {
                        keys.add(k);
                    }
                    if (cls == Boolean.class && p.getAll().get(k) instanceof Boolean) {
                        keys.add(k);
                    }
                }
            }
        }
        return new HashSet<>(keys);
    }

    /**
     * Gives snakeyaml the key and value classes of DataObject's three maps, so loading builds them
     * as String to String, String to Integer and String to Boolean maps.
     */
    private static Constructor getJsonReprConstructor() {
        Constructor constructor =
                new Constructor(DataObject.class, new LoaderOptions());
        TypeDescription description =
                new TypeDescription(DataObject.class);
        description.addPropertyParameters("stringValues", String.class, String.class);
        description.addPropertyParameters("intValues", String.class, Integer.class);
        description.addPropertyParameters("boolValues", String.class, Boolean.class);
        constructor.addTypeDescription(description);
        return constructor;
    }

    /**
     * A key written as __name__ counts as a configuration key whatever file holds it. Any other
     * key gets the narrowest opened scope whose file contains it, and null if no file does.
     * SESSION is never returned, because no file is mapped to it. For example, a key in both the
     * emulator and the global file gives EMULATOR.
     */
    public Scope getScope(String key) {

        if (key.startsWith("__") && key.endsWith("__"))
            return Scope.CONFIGURATION;

        for (Scope scope: Arrays.asList(Scope.SESSION,
                                        Scope.CONFIGURATION, Scope.EMULATOR, Scope.GLOBAL)) {
            SharedPreferences map = mSharedPrefKeys.get(scope);
            if (map != null && map.contains(key)) {
                return scope;
            }
        }
        return null;
    }

    /**
     * The result also includes session keys, even when no file holds a string for them.
     */
    public Set<String> getStringKeys() {
        Set<String> keys = getTypeKeys(String.class);
        keys.addAll(mStringPreferences.sessionValues.keySet());
        return keys;
    }

    public String getStringValue(String key, String defaultValue) {
        try {
            return (String) mStringPreferences.getValue(key, defaultValue);
        } catch (ClassCastException e) {
            // The key is associated to a value of some other type.
            return defaultValue;
        }
    }

    /**
     * The overload is chosen by the argument's static type, so a literal null must be cast to pick
     * one.
     */
    public void setValue(Scope scope, String key, String val) {
        mStringPreferences.put(scope, key, val);
    }

    public Set<String> getIntegerKeys() {
        Set<String> keys = getTypeKeys(Integer.class);
        keys.addAll(mIntegerPreferences.sessionValues.keySet());
        return keys;
    }

    public Integer getIntegerValue(String key, Integer defaultValue) {
        try {
            return (Integer) mIntegerPreferences.getValue(key, defaultValue);
        } catch (ClassCastException e) {
            // The key is associated to a value of some other type.
            return defaultValue;
        }
    }

    public void setValue(Scope scope, String key, Integer val) {
        mIntegerPreferences.put(scope, key, val);
    }

    public Set<String> getBooleanKeys() {
        Set<String> keys = getTypeKeys(Boolean.class);
        keys.addAll(mBooleanPreferences.sessionValues.keySet());
        return keys;
    }

    public Boolean getBooleanValue(String key, Boolean defaultValue) {
        try {
            return (Boolean) mBooleanPreferences.getValue(key, defaultValue);
        } catch (ClassCastException e) {
            // The key is associated to a value of some other type.
            return defaultValue;
        }
    }

    public void setValue(Scope scope, String key, Boolean val) {
        mBooleanPreferences.put(scope, key, val);
    }

    /**
     * The YAML shape of one exported scope: ids saying which emulator and configuration the values
     * belong to, and one map per value type, read and written by field.
     */
    @androidx.annotation.Keep
    private static final class DataObject {
        String emulatorId = null;
        String configurationId = null;
        Map<String, String> stringValues = new LinkedHashMap<>();
        Map<String, Integer> intValues = new LinkedHashMap<>();
        Map<String, Boolean> boolValues = new LinkedHashMap<>();
    }

    /**
     * With both ids present the values go to that configuration, with only an emulator id to that
     * emulator's file, and otherwise to the global file. Opening the target through
     * setCurrentEmulation also rebuilds the search path and clears every session value.
     */
    void readFromYaml(Context ctx, Reader src) {
        Yaml yaml = new Yaml(getJsonReprConstructor());
        yaml.setBeanAccess(BeanAccess.FIELD);
        Scope scope = Scope.GLOBAL;
        DataObject data = yaml.load(src);
        if (data.configurationId != null && data.emulatorId != null) {
            setCurrentEmulation(ctx, data.emulatorId, data.configurationId);
            scope = Scope.CONFIGURATION;
        } else if (data.configurationId == null & data.emulatorId != null) {
            setCurrentEmulation(ctx, data.emulatorId, data.configurationId);
            scope = Scope.EMULATOR;
        } else {
            // Reopens the global file for writing but leaves the search path unchanged.
            mSharedPrefKeys.put(Scope.GLOBAL,
                    ctx.getSharedPreferences(ctx.getPackageName() + ".global", Context.MODE_PRIVATE));
        }
        // Values pass through the typed setters, so each one is applied asynchronously to the
        // chosen file.
        for (String s: data.stringValues.keySet()) {
            setValue(scope, s, data.stringValues.get(s));
        }
        for (String s: data.intValues.keySet()) {
            setValue(scope, s, data.intValues.get(s));
        }
        for (String s: data.boolValues.keySet()) {
            setValue(scope, s, data.boolValues.get(s));
        }
    }

    /**
     * Removes the key from all three session maps, so no type keeps shadowing the file values.
     */
    public void removeSessionValue(String k) {
        mStringPreferences.removeValue(k);
        mIntegerPreferences.removeValue(k);
        mBooleanPreferences.removeValue(k);
    }

    void clearCurrentValue(String k) {
    }

    /**
     * Drops every session value and leaves all files untouched.
     */
    void resetCurrentEmulation() {
        mStringPreferences.clearSession();
        mBooleanPreferences.clearSession();
        mIntegerPreferences.clearSession();
    }

    /**
     * Replaces the contents of the file for configurationId under the current emulator with a copy
     * of the open configuration file. Session values are not copied, and with no configuration
     * open the target is only cleared. For example, emulator id "a" and configurationId "x" write
     * the file named after the package plus ".emu_a.conf_x".
     */
    void copyToConfiguration(Context ctx, String configurationId) {
        SharedPreferences configurationValues =
                mSharedPrefKeys.get(Scope.CONFIGURATION);

        SharedPreferences.Editor editor =
                ctx.getSharedPreferences(
                        ctx.getPackageName() + ".emu_" + mEmulatorId+".conf_"+ configurationId,
                        Context.MODE_PRIVATE).edit();
        // The editor carries out clear before the puts, so the copy replaces the old contents
        // instead of merging with them.
        editor.clear(); // Start clean

        if (configurationValues != null) {
            for (Map.Entry<String, ?> e: configurationValues.getAll().entrySet()) {
                Object value = e.getValue();
                String key = e.getKey();
                if (value instanceof String) {
                    editor = editor.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    editor = editor.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    editor = editor.putLong(key, (Long) value);
                } else if (value instanceof Float) {
                    editor = editor.putFloat(key, (Float) value);
                } else if (value instanceof Boolean) {
                    editor = editor.putBoolean(key, (Boolean) value);
                }
            }
        }

        editor.apply();

    }

    /**
     * A new configuration file is opened only when configurationId is non-null. Without one, the
     * configuration file stays only while the emulator stays the same.
     */
    void setCurrentEmulation(Context ctx, String emulatorId, String configurationId) {
        // Computed before the ids are overwritten; it decides whether an open configuration file
        // may stay open when no configurationId is given.
        final boolean sameEmulator = mEmulatorId != null && mEmulatorId.equals(emulatorId);
        mEmulatorId = emulatorId;
        mConfigurationId = configurationId;

        mSharedPrefKeys.put(
                Scope.EMULATOR,
                ctx.getSharedPreferences(
                        ctx.getPackageName() + ".emu_" + emulatorId+".emulator",
                        Context.MODE_PRIVATE));

        if (configurationId != null) {
            mSharedPrefKeys.put(
                    Scope.CONFIGURATION,
                    ctx.getSharedPreferences(
                            ctx.getPackageName() + ".emu_"+emulatorId+".conf_"+configurationId,
                            Context.MODE_PRIVATE));
        } else if (!sameEmulator) {
            // Changing emulators without a configuration id closes the old configuration file, so
            // its values stop applying to the new emulator.
            mSharedPrefKeys.remove(Scope.CONFIGURATION);
        }

        // The global file is reopened each time. The search path is then rebuilt from the map in
        // configuration, emulator, global order, skipping any scope with no file.
        SharedPreferences global =
                ctx.getSharedPreferences(ctx.getPackageName() + ".global", Context.MODE_PRIVATE);
        mSharedPrefKeys.put(Scope.GLOBAL, global);
        synchronized (mSearchpath) {
            mSearchpath.clear();
            for (Scope s: new Scope[]{ Scope.CONFIGURATION, Scope.EMULATOR, Scope.GLOBAL }) {
                SharedPreferences searchpathElement = mSharedPrefKeys.get(s);
                if (searchpathElement != null)
                    mSearchpath.add(searchpathElement);
            }
        }
        // Session values are cleared on every call, even when switching to the same emulation.
        resetCurrentEmulation();
    }

    /**
     * Exports the file of one scope, so the scope must have an open file, which SESSION never has.
     * The emulator id is written for every scope but GLOBAL, and the configuration id only for
     * CONFIGURATION; readFromYaml relies on these ids to choose its target.
     */
    void yamlify(Scope scope, Writer dest) {
        SharedPreferences writeTo = getWritePrefs(scope);

        DataObject data = new DataObject();
        if (scope != Scope.GLOBAL)
            data.emulatorId = mEmulatorId;
        if (scope == Scope.CONFIGURATION) {
            data.configurationId = mConfigurationId;
        }
        Map<String, ?> candidates = writeTo.getAll();
        for (String k: candidates.keySet()) {
            // Keeps only keys whose narrowest file is this scope, so a key also held by a narrower
            // file is left out. Keys named __name__ are exported only with CONFIGURATION.
            if (getScope(k) == scope) {
                Object value = candidates.get(k);
                if (value instanceof String) {
                    data.stringValues.put(k, (String) value);
                }
                if (value instanceof Integer) {
                    data.intValues.put(k, (Integer) value);
                }
                if (value instanceof Boolean) {
                    data.boolValues.put(k, (Boolean) value);
                }
            }
        }
        Constructor constructor = getJsonReprConstructor();
        // No root tag: the loader knows the type, and snakeyaml 2 refuses a class tag it reads.
        Representer representer = new Representer(new DumperOptions());
        representer.addClassTag(DataObject.class, Tag.MAP);
        Yaml yaml = new Yaml(constructor, representer);
        yaml.setBeanAccess(BeanAccess.FIELD);
        yaml.dump(data, dest);

    }

    /**
     * True when neither the search-path files nor the session maps hold any String, Integer or
     * Boolean value.
     */
    public boolean isEmpty() {
        return (getStringKeys().isEmpty() &&
                getIntegerKeys().isEmpty() &&
                getBooleanKeys().isEmpty());
    }

    /**
     * Compares each configuration-scope key with the property of the same name in cs, one type at
     * a time, and returns true at the first mismatch. Missing properties default to -1, the empty
     * string and false. For example, an integer key stored as 3 with no property in cs compares 3
     * with -1 and reports a difference, as does a property that is not a number.
     */
    boolean isDifferent(ControlStyles cs) {
        for (String k: getIntegerKeys()) {
            if (Scope.CONFIGURATION.equals(getScope(k))) {
                try {
                    int currentIntegerValue = Integer.parseInt(cs.getProperty(k, "-1"));
                    // The Integer is unboxed before comparing, so the values are compared, not the
                    // references. If the narrowest value has another type, the getter returns the
                    // property value itself and no difference is found.
                    if (getIntegerValue(k, currentIntegerValue) != currentIntegerValue)
                        return true;
                } catch (NumberFormatException ignored) {
                    return true;
                }
            }
        }
        for (String k: getStringKeys()) {
            if (Scope.CONFIGURATION.equals(getScope(k))) {
                if (!getStringValue(k, cs.getProperty(k,"")).equals(cs.getProperty(k,"")))
                    return true;
            }
        }
        for (String k: getBooleanKeys()) {
            if (Scope.CONFIGURATION.equals(getScope(k))) {
                if (getBooleanValue(k, Boolean.valueOf(cs.getProperty(k,"false"))) !=
                    Boolean.valueOf(cs.getProperty(k, "false")))
                    return true;
            }
        }
        return false;
    }

    /**
     * True only when both ids equal the current ones. em must return non-null ids, and when the
     * current configuration id is null there is never a match.
     */
    boolean matches(Emulation em) {
        return (em.getEmulatorId().equals(mEmulatorId) &&
                em.getConfigurationId().equals(mConfigurationId));
    }

}
