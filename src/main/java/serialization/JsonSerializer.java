/*
 * Converts objects to JSON text and back. serialize hands the value to write, which picks a form
 * by runtime type: enums become an "@enum"/"name" pair, plain objects become an "@class" entry
 * followed by their instance fields, and collections and maps are written element by element.
 * deserialize stores the input in text and resets pos, then read parses recursively, with
 * readString and skipSpace moving the same cursor forward. Each closed JSON object is passed to
 * toObject, which turns a tagged map back into an enum constant or an instance built through its
 * no-argument constructor. Because the cursor lives in fields, one instance parses one text at a
 * time.
 */
package serialization;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes objects as JSON and reads them back: strings, numbers, booleans, enums, lists (read back
 * as ArrayList), maps with string keys, and objects with their fields (tagged with "@class").
 */
public final class JsonSerializer {
	/**
	 * text is the input being parsed and pos is the index of the next unread character;
	 * deserialize sets both, and read, readString and skipSpace advance pos.
	 */
	private String text;
	private int pos;

	public String serialize(Object value) {
		StringBuilder sb = new StringBuilder();
		write(value, sb);
		return sb.toString();
	}

	/** Null for empty or malformed text. */
	public Object deserialize(String json) {
		// Blank input returns null before the cursor fields are touched.
		if (json == null || json.trim().isEmpty()) {
			return null;
		}
		text = json;
		pos = 0;
		try {
			return read();
		} catch (RuntimeException | ReflectiveOperationException e) {
			return null;
		}
	}

	private void write(Object value, StringBuilder sb) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof String) {
			quote((String) value, sb);
		} else if (value instanceof Number || value instanceof Boolean) {
			// Written with toString, so 3L becomes "3" and is read back as Integer 3, while 1.5
			// stays "1.5" and is read back as a Double.
			sb.append(value);
		} else if (value instanceof Enum) {
			sb.append("{\"@enum\":");
			quote(((Enum<?>) value).getDeclaringClass().getName(), sb);
			sb.append(",\"name\":");
			quote(((Enum<?>) value).name(), sb);
			sb.append('}');
		} else if (value instanceof Collection) {
			sb.append('[');
			String sep = "";
			for (Object o : (Collection<?>) value) {
				sb.append(sep);
				write(o, sb);
				sep = ",";
			}
			sb.append(']');
		} else if (value instanceof Map) {
			sb.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				sb.append(sep);
				// Keys are turned into strings, so an Integer key 1 is read back as the String
				// "1".
				quote(String.valueOf(e.getKey()), sb);
				sb.append(':');
				write(e.getValue(), sb);
				sep = ",";
			}
			sb.append('}');
		} else {
			sb.append("{\"@class\":");
			quote(value.getClass().getName(), sb);
			// Walks from the runtime class up to, but not including, Object, so the subclass's own
			// fields come first and inherited ones follow.
			for (Class<?> c = value.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					// Static, transient and synthetic fields are left out; toObject therefore
					// finds no keys for them.
					if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0 || f.isSynthetic()) {
						continue;
					}
					f.setAccessible(true);
					sb.append(',');
					quote(f.getName(), sb);
					sb.append(':');
					try {
						write(f.get(value), sb);
					} catch (IllegalAccessException e) {
						sb.append("null");
					}
				}
			}
			sb.append('}');
		}
	}

	private static void quote(String s, StringBuilder sb) {
		sb.append('"');
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		sb.append('"');
	}

	private Object read() throws ReflectiveOperationException {
		skipSpace();
		// If only whitespace is left, charAt throws and deserialize returns null.
		char c = text.charAt(pos);
		if (c == '"') {
			return readString();
		} else if (c == '[') {
			pos++;
			List<Object> list = new ArrayList<>();
			skipSpace();
			if (text.charAt(pos) == ']') {
				pos++;
				return list;
			}
			// After each element one character is consumed: ']' ends the list, and anything else,
			// normally the ',', is skipped as the separator.
			while (true) {
				list.add(read());
				skipSpace();
				if (text.charAt(pos++) == ']') {
					return list;
				}
			}
		} else if (c == '{') {
			pos++;
			Map<String, Object> map = new LinkedHashMap<>();
			skipSpace();
			if (text.charAt(pos) == '}') {
				pos++;
				return map;
			}
			while (true) {
				skipSpace();
				String key = readString();
				skipSpace();
				// The colon is skipped without being checked.
				pos++; // ':'
				map.put(key, read());
				skipSpace();
				if (text.charAt(pos++) == '}') {
					// Each closed object goes through toObject, so nested objects are rebuilt
					// first and reach the outer object as finished field values.
					return toObject(map);
				}
			}
		} else if (text.startsWith("null", pos)) {
			pos += 4;
			return null;
		} else if (text.startsWith("true", pos)) {
			pos += 4;
			return Boolean.TRUE;
		} else if (text.startsWith("false", pos)) {
			pos += 5;
			return Boolean.FALSE;
		}
		// Anything else is read as a number from this character set; with no matching characters
		// the string is empty, Long.parseLong throws, and the result is null.
		int start = pos;
		while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
			pos++;
		}
		String number = text.substring(start, pos);
		// "2.5" and "1e3" become Doubles (1e3 gives 1000.0); "42" has no point or exponent and
		// goes on to the integer path.
		if (number.contains(".") || number.contains("e") || number.contains("E")) {
			return Double.valueOf(number);
		}
		long l = Long.parseLong(number);
		// Values that survive the int cast become Integer and others stay Long: "42" gives 42,
		// while "5000000000" changes when cast and is returned as a Long.
		return l == (int) l ? (Object) (int) l : (Object) l;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private Object toObject(Map<String, Object> map) throws ReflectiveOperationException {
		// The enum tag is checked before "@class"; an unknown constant name makes Enum.valueOf
		// throw, which gives null.
		if (map.containsKey("@enum")) {
			return Enum.valueOf((Class<Enum>) Class.forName((String) map.get("@enum")), (String) map.get("name"));
		}
		// A map without a tag stays a LinkedHashMap, keeping the key order of the text.
		if (!map.containsKey("@class")) {
			return map;
		}
		Class<?> cls = Class.forName((String) map.get("@class"));
		// The class needs a no-argument constructor, of any visibility; without one, the
		// NoSuchMethodException makes the whole result null.
		Constructor<?> constructor = cls.getDeclaredConstructor();
		constructor.setAccessible(true);
		Object o = constructor.newInstance();
		// Fields with no key in the map keep the values the constructor gave them; a key that
		// names a transient field is still applied.
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (map.containsKey(f.getName()) && (f.getModifiers() & Modifier.STATIC) == 0) {
					f.setAccessible(true);
					Object v = map.get(f.getName());
					// Small numbers come back as Integer, so a long field written as 7 would get
					// Integer 7; it is widened to Long so Field.set accepts it for long and Long
					// fields.
					if (v instanceof Number && (f.getType() == long.class || f.getType() == Long.class)) {
						v = ((Number) v).longValue();
					}
					f.set(o, v);
				}
			}
		}
		return o;
	}

	/**
	 * Expects pos on the opening quote and leaves it just past the closing one.
	 */
	private String readString() {
		StringBuilder sb = new StringBuilder();
		pos++; // opening quote
		while (true) {
			char c = text.charAt(pos++);
			if (c == '"') {
				return sb.toString();
			}
			if (c == '\\') {
				c = text.charAt(pos++);
				if (c == 'u') {
					c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
					pos += 4;
				}
			}
			sb.append(c);
		}
	}

	/**
	 * Stops at the end of the text, so callers that then call charAt can still run off the end.
	 */
	private void skipSpace() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}
}
