/*
 * A subprotocol a server can offer: it tests a client's offer, copies itself and reports its name.
 */
package org.elvilio.protocol;

public interface WebSocketProtocol {

    public boolean acceptProvidedProtocol(String providedProtocol);

    public WebSocketProtocol copyInstance();

    public String getProvidedProtocol();

    @Override
    public String toString();
}
