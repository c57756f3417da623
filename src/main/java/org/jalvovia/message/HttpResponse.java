/*
 * An HTTP message that also carries a status code and status text. The code starts at 0 and the
 * text at null, and setters accept any value without checking its range.
 */
package org.jalvovia.message;

public class HttpResponse extends BaseHttpMessage implements MutableHttpResponse {

    private short httpStatus;

    private String httpStatusMessage;

    @Override
    public short getHttpStatus() {
        return httpStatus;
    }

    @Override
    public String getHttpStatusMessage() {
        return httpStatusMessage;
    }

    @Override
    public void setHttpStatus(short httpStatus) {
        this.httpStatus = httpStatus;
    }

    @Override
    public void setHttpStatusMessage(String httpStatusMessage) {
        this.httpStatusMessage = httpStatusMessage;
    }
}
