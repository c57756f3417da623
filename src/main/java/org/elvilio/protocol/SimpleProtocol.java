/*
 * Holds one fixed subprotocol name and accepts a client's offer when its comma-separated list
 * contains that exact name. Equality, hash code and string form all come from the name. The
 * constructor rejects null, so the other methods can use the name without null checks.
 */
package org.elvilio.protocol;

public class SimpleProtocol implements WebSocketProtocol {

    private final String providedProtocol;

    public SimpleProtocol(String providedProtocol) {
        if (providedProtocol == null) {
            throw new IllegalArgumentException();
        }
        this.providedProtocol = providedProtocol;
    }

    @Override
    public boolean acceptProvidedProtocol(String protocol) {
        // Only spaces are removed before splitting, and the match is case-sensitive. For example,
        // with name "chat", the offer "chat, superchat" becomes ["chat", "superchat"] and matches,
        // while "Chat" does not. A null offer throws NullPointerException.
        String[] accepts = protocol.replaceAll(" ", "").split(",");
        for (String accept : accepts) {
            if (providedProtocol.equals(accept)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public WebSocketProtocol copyInstance() {
        // The copy has the same name, so it is equal to this instance.
        return new SimpleProtocol(getProvidedProtocol());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SimpleProtocol that = (SimpleProtocol) o;
        return providedProtocol.equals(that.providedProtocol);
    }

    @Override
    public String getProvidedProtocol() {
        return providedProtocol;
    }

    @Override
    public int hashCode() {
        return providedProtocol.hashCode();
    }

    @Override
    public String toString() {
        return getProvidedProtocol();
    }
}
