/*
 * A readable message that also reports its status code and status text.
 */
package org.jalvovia.message;

public interface HttpStatusSource extends ReadableHttpMessage {

    public short getHttpStatus();

    public String getHttpStatusMessage();
}
