/*
 * A readable message whose fields and body can also be written.
 */
package org.jalvovia.message;

public interface MutableHttpMessage extends ReadableHttpMessage {

    public void put(String name, String value);

    public void setContent(byte[] content);
}
