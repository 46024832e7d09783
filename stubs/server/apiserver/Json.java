package apiserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small helpers over org.json shared by the stand-in backend. They are written against the subset of the API that
 * both Android's org.json (inside Robolectric) and JSON-java offer, and treat JSON null the same as a missing key.
 */
final class Json {
    private Json() {
    }

    /** Builds an object from key/value pairs; a null value leaves the key out. */
    static JSONObject o(Object... pairs) {
        JSONObject out = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                put(out, (String) pairs[i], pairs[i + 1]);
            }
        }
        return out;
    }

    static JSONObject put(JSONObject target, String key, Object value) {
        try {
            return target.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject copy(JSONObject source) {
        return source == null ? null : parse(source.toString());
    }

    static JSONArray copy(JSONArray source) {
        try {
            return new JSONArray(source.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject read(File file) {
        try {
            return parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (java.io.IOException | IllegalArgumentException e) {
            throw new IllegalStateException("cannot read data file " + file + ": " + e.getMessage(), e);
        }
    }

    static boolean present(JSONObject o, String key) {
        return o != null && o.has(key) && !o.isNull(key);
    }

    /** The value as text, or null when absent or JSON null. */
    static String str(JSONObject o, String key) {
        return present(o, key) ? String.valueOf(o.opt(key)) : null;
    }

    static JSONObject obj(JSONObject o, String key) {
        return present(o, key) ? o.optJSONObject(key) : null;
    }

    /** The array at key, or an empty array when absent or not an array. */
    static JSONArray arr(JSONObject o, String key) {
        JSONArray a = present(o, key) ? o.optJSONArray(key) : null;
        return a == null ? new JSONArray() : a;
    }

    /** The array at key, created and attached when missing. */
    static JSONArray list(JSONObject o, String key) {
        JSONArray a = o.optJSONArray(key);
        if (a == null) {
            a = new JSONArray();
            put(o, key, a);
        }
        return a;
    }

    /** The object at key, created and attached when missing. */
    static JSONObject child(JSONObject o, String key) {
        JSONObject c = o.optJSONObject(key);
        if (c == null) {
            c = new JSONObject();
            put(o, key, c);
        }
        return c;
    }

    static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                out.add(item);
            }
        }
        return out;
    }

    /** A whole number from a JSON number or numeric text; null for anything else. */
    static Integer integer(Object value) {
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) ? (int) d : null;
        }
        if (value instanceof String && ((String) value).trim().matches("[-+]?\\d{1,9}")) {
            return Integer.parseInt(((String) value).trim().replace("+", ""));
        }
        return null;
    }

    /** The elements of an array as integers; a non-integer element gives null in its place. */
    static List<Integer> integers(JSONArray array) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            out.add(integer(array.opt(i)));
        }
        return out;
    }

    static JSONObject oid(String id) {
        return o("$oid", id);
    }

    static String iso(long millis) {
        return format().format(new Date(millis));
    }

    /** Parses the app's date text (yyyy-MM-dd'T'HH:mm:ss.SSS'Z', UTC); Long.MIN_VALUE when it does not parse. */
    static long parseIso(String text) {
        try {
            return text == null ? Long.MIN_VALUE : format().parse(text).getTime();
        } catch (java.text.ParseException e) {
            return Long.MIN_VALUE;
        }
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        f.setLenient(false);
        return f;
    }
}
