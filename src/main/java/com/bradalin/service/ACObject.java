package com.bradalin.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * String-keyed value map carried by every cloud message. Accepted values: Integer, Long, Double,
 * Float, String, Boolean, List, ACObject, String[] and null. An absent key reads as an empty
 * value (0, false, "", an empty list or object), never as an exception.
 */
public class ACObject {
    /**
     * LinkedHashMap keeps insertion order, so getKeys and toString list keys in the order they
     * were first put.
     */
    private final Map<String, Object> data = new LinkedHashMap<String, Object>();

    public ACObject put(String key, Object value) {
        data.put(key, value);
        return this;
    }

    /**
     * Appends value to the list kept under key, creating the list on the first call.
     */
    @SuppressWarnings("unchecked")
    public ACObject add(String key, Object value) {
        Object old = data.get(key);
        List<Object> list;
        // A non-list value already under key is replaced by a new list and is not kept as an
        // element.
        if (old instanceof List) {
            list = (List<Object>) old;
        } else {
            list = new ArrayList<Object>();
            data.put(key, list);
        }
        list.add(value);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        // The cast is unchecked. A wrong T fails with ClassCastException at the caller's
        // assignment, not here.
        return (T) data.get(key);
    }

    public boolean contains(String key) {
        return data.containsKey(key);
    }

    public Set<String> getKeys() {
        return data.keySet();
    }

    public String getString(String key) {
        Object value = data.get(key);
        return value == null ? "" : value.toString();
    }

    public long getLong(String key) {
        Object value = data.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Strings are parsed as a double and truncated toward zero: "3.9" gives 3 and "-3.9" gives
        // -3. A non-numeric string throws NumberFormatException.
        return value == null || value.toString().length() == 0 ? 0 : (long) Double.parseDouble(value.toString());
    }

    public int getInt(String key) {
        // Narrowing keeps only the low 32 bits, so a long above Integer.MAX_VALUE wraps around.
        return (int) getLong(key);
    }

    public double getDouble(String key) {
        Object value = data.get(key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return value == null || value.toString().length() == 0 ? 0 : Double.parseDouble(value.toString());
    }

    public float getFloat(String key) {
        return (float) getDouble(key);
    }

    public boolean getBoolean(String key) {
        Object value = data.get(key);
        // Only the string "true", in any case, reads as true. Every other string reads as false.
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }

    public ACObject getACObject(String key) {
        Object value = data.get(key);
        // The new object is not stored, so putting into it leaves this object unchanged. getList
        // behaves the same way.
        return value instanceof ACObject ? (ACObject) value : new ACObject();
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getList(String key) {
        Object value = data.get(key);
        return value instanceof List ? (List<T>) value : new ArrayList<T>();
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
