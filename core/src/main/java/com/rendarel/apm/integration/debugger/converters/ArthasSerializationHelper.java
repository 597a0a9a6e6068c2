/*
 * serializeObject sets the limits and clears the map of objects in progress, then hands the value
 * to write. write picks by kind: scalars and JDK values become primitives, arrays, collections and
 * maps are walked, throwables go to throwable and other objects to fields, each child getting one
 * less depth. The limits and that map are instance fields that each call overwrites, so an
 * instance serves one serialization at a time.
 */
package com.rendarel.apm.integration.debugger.converters;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes a watched or inspected value as JSON, within limits: objects are opened to a depth (their
 * fields, array and collection elements, map entries, an exception's message, stack and cause),
 * beyond which they are "Type@hash"; collections to a number of elements; strings to a length. A
 * limit of 0 takes the default, a negative one has none. An object met again below itself is
 * {"$ref": "<the path where it was first met>"}, paths starting at the given one.
 */
public class ArthasSerializationHelper {

    /**
     * With 2, a bean is opened, a list in one of its fields is opened too, and that list's objects
     * appear as Type@hash. Numbers, strings and JDK values print at any depth, since write tests
     * them before the depth.
     */
    static final int DEFAULT_DEPTH = 2;

    static final int DEFAULT_ELEMENTS = 100;

    static final int DEFAULT_STRING_LENGTH = 1000;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls()
            .serializeSpecialFloatingPointValues().create();

    /**
     * Maps each object on the current path, by identity rather than equals, to the path where it
     * was entered. Because write removes it on the way back, an object met twice side by side is
     * written twice, and only one met below itself becomes a $ref.
     */
    private final IdentityHashMap<Object, String> above = new IdentityHashMap<Object, String>();

    private int maxElements;

    private int maxLength;

    public String serializeObject(String jsonPath, Object value, int depth, int maxIterableElements, int maxStringLength) {
        maxElements = limit(maxIterableElements, DEFAULT_ELEMENTS);
        maxLength = limit(maxStringLength, DEFAULT_STRING_LENGTH);
        above.clear();
        return GSON.toJson(write(value, jsonPath, limit(depth, DEFAULT_DEPTH)));
    }

    /**
     * limit(0, 100) is 100, limit(-1, 100) is Integer.MAX_VALUE, and limit(7, 100) is 7.
     */
    private static int limit(int value, int byDefault) {
        return value == 0 ? byDefault : value < 0 ? Integer.MAX_VALUE : value;
    }

    private JsonElement write(Object value, String path, int depth) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value instanceof Boolean ? new JsonPrimitive((Boolean) value) : new JsonPrimitive((Number) value);
        }
        if (value instanceof CharSequence || value instanceof Character) {
            return new JsonPrimitive(cut(value.toString()));
        }
        if (value instanceof Enum) {
            return new JsonPrimitive(((Enum<?>) value).name());
        }
        if (value instanceof Class) {
            return new JsonPrimitive(((Class<?>) value).getName());
        }
        // Arrays, collections, maps and throwables are opened even when their class is a JDK one,
        // such as java.util.ArrayList; other JDK objects, such as a java.util.Date, are written as
        // their toString text.
        boolean container = value.getClass().isArray() || value instanceof Collection || value instanceof Map
                || value instanceof Throwable;
        if (!container && isPlatform(value.getClass())) {
            return new JsonPrimitive(cut(safeToString(value)));
        }
        if (depth <= 0) {
            return new JsonPrimitive(value.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(value)));
        }
        String first = above.get(value);
        if (first != null) {
            JsonObject ref = new JsonObject();
            ref.addProperty("$ref", first);
            return ref;
        }
        // Entered before the children are written and removed in finally, so the map is as it was
        // even when a child's write throws.
        above.put(value, path);
        try {
            if (value.getClass().isArray()) {
                JsonArray array = new JsonArray();
                int length = Array.getLength(value);
                // With maxElements 100 and an array of 250, elements 0 to 99 are written and more
                // adds "... 150 more".
                for (int i = 0; i < length && i < maxElements; i++) {
                    array.add(write(Array.get(value, i), path + "[" + i + "]", depth - 1));
                }
                return more(array, length);
            }
            if (value instanceof Collection) {
                JsonArray array = new JsonArray();
                Iterator<?> it = ((Collection<?>) value).iterator();
                for (int i = 0; it.hasNext() && i < maxElements; i++) {
                    array.add(write(it.next(), path + "[" + i + "]", depth - 1));
                }
                return more(array, ((Collection<?>) value).size());
            }
            if (value instanceof Map) {
                JsonObject object = new JsonObject();
                int i = 0;
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    // The count is tested before an entry is written: with a limit of 2 and 5
                    // entries, two are written and "..." reads "3 more". Keys are their
                    // String.valueOf text, so two keys with the same text share one property.
                    if (i++ == maxElements) {
                        object.addProperty("...", (((Map<?, ?>) value).size() - maxElements) + " more");
                        break;
                    }
                    String key = String.valueOf(entry.getKey());
                    object.add(key, write(entry.getValue(), path + "." + key, depth - 1));
                }
                return object;
            }
            if (value instanceof Throwable) {
                return throwable((Throwable) value, path, depth);
            }
            return fields(value, path, depth);
        } finally {
            above.remove(value);
        }
    }

    /**
     * Frames are written as their toString text, not opened, and count against maxElements. Only
     * the cause uses up depth, and a throwable that is its own cause is not followed.
     */
    private JsonElement throwable(Throwable t, String path, int depth) {
        JsonObject object = new JsonObject();
        object.addProperty("@type", t.getClass().getName());
        object.add("message", t.getMessage() == null ? JsonNull.INSTANCE : new JsonPrimitive(cut(t.getMessage())));
        JsonArray stack = new JsonArray();
        StackTraceElement[] frames = t.getStackTrace();
        for (int i = 0; i < frames.length && i < maxElements; i++) {
            stack.add(new JsonPrimitive(frames[i].toString()));
        }
        object.add("stackTrace", more(stack, frames.length));
        if (t.getCause() != null && t.getCause() != t) {
            object.add("cause", write(t.getCause(), path + ".cause", depth - 1));
        }
        return object;
    }

    /**
     * Walks the class, then each superclass up to but not including Object. Subclass fields come
     * first, so a superclass field whose name is already written is skipped, as are static fields.
     * A field that cannot be read becomes "<IllegalAccessException>" or a similar name.
     */
    private JsonElement fields(Object value, String path, int depth) {
        JsonObject object = new JsonObject();
        object.addProperty("@type", value.getClass().getName());
        for (Class<?> type = value.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || object.has(field.getName())) {
                    continue;
                }
                JsonElement element;
                try {
                    field.setAccessible(true);
                    element = write(field.get(value), path + "." + field.getName(), depth - 1);
                } catch (Exception e) {
                    element = new JsonPrimitive("<" + e.getClass().getSimpleName() + ">");
                }
                object.add(field.getName(), element);
            }
        }
        return object;
    }

    /**
     * size is the source's full count; any surplus over what was written becomes one last string
     * element.
     */
    private JsonArray more(JsonArray array, int size) {
        if (size > array.size()) {
            array.add(new JsonPrimitive("... " + (size - array.size()) + " more"));
        }
        return array;
    }

    /**
     * With maxLength 5, "abcdefgh" becomes "abcde...", while a text of exactly 5 characters stays
     * whole.
     */
    private String cut(String text) {
        return text.length() <= maxLength ? text : text.substring(0, maxLength) + "...";
    }

    /**
     * JDK classes keep their fields to themselves (and show them well in toString).
     */
    private static boolean isPlatform(Class<?> type) {
        String name = type.getName();
        return name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("jdk.")
                || name.startsWith("sun.") || name.startsWith("com.sun.");
    }

    /**
     * A toString that throws a RuntimeException gives the Type@hash form instead; an Error is not
     * caught.
     */
    private static String safeToString(Object value) {
        try {
            return String.valueOf(value);
        } catch (RuntimeException e) {
            return value.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(value));
        }
    }
}
