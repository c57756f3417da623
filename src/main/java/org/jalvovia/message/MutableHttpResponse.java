/*
 * A writable message whose status code and status text can also be set.
 */
package org.jalvovia.message;

public interface MutableHttpResponse extends MutableHttpMessage, HttpStatusSource {

    public void setHttpStatus(short httpStatus);

    public void setHttpStatusMessage(String httpStatusMessage);
}
