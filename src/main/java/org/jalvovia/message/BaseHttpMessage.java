/*
 * Stores an HTTP message's header fields and body bytes for the readable and mutable message
 * interfaces. Fields live in a map that ignores case, so names are looked up and listed in
 * case-insensitive order.
 */
package org.jalvovia.message;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

public class BaseHttpMessage implements MutableHttpMessage {

    private byte[] content;

    /**
     * A second put of "Host" after "host" replaces the value but keeps the key's first spelling. A
     * null name throws from the comparator.
     */
    private TreeMap<String, String> fields = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    @Override
    public byte[] getContent() {
        return content;
    }

    @Override
    public String getFieldValue(String name) {
        String value = fields.get(name);
        if (value == null) {
            // Absent fields read as "", and so do fields stored with a null value, which
            // hasFieldValue still reports as present.
            return "";
        } else {
            return value;
        }
    }

    @Override
    public boolean hasFieldValue(String name) {
        return fields.containsKey(name);
    }

    @Override
    public Iterator<String> iterateHttpFields() {
        // This is a read-only live view: iterator removal throws, and a put during iteration
        // breaks the iterator.
        Set<String> keys = Collections.unmodifiableSet(fields.keySet());
        return keys.iterator();
    }

    @Override
    public void put(String name, String value) {
        fields.put(name, value);
    }

    @Override
    public void setContent(byte[] content) {
        // The array is kept by reference, not copied, and stays null until set.
        this.content = content;
    }
}
