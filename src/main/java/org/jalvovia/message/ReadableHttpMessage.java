/*
 * Read access to an HTTP message: its body, single field lookups, and the field names.
 */
package org.jalvovia.message;

import java.util.Iterator;

public interface ReadableHttpMessage {

    public byte[] getContent();

    public String getFieldValue(String name);

    public boolean hasFieldValue(String name);

    public Iterator<String> iterateHttpFields();
}
