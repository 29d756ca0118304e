package com.bradalin.service;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Int-keyed values of a KLV device message (boolean, byte, short, int, long, float, double,
 * String, byte[] or null).
 */
public class ACKLVObject {
    /**
     * Linked, so getKeys returns keys in insertion order. Replacing a value keeps the key's place.
     */
    private final Map<Integer, Object> data = new LinkedHashMap<Integer, Object>();

    public ACKLVObject put(int key, Object value) {
        data.put(key, value);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(int key) {
        // Unchecked: a wrong T throws at the caller's assignment, not here. A missing key and a
        // stored null both give null.
        return (T) data.get(key);
    }

    public boolean containsKey(int key) {
        return data.containsKey(key);
    }

    public Set<Integer> getKeys() {
        return data.keySet();
    }
}
