/*
 * Tests an HTTP response's header fields and status, and a resource's request target, by setting
 * values and reading them back.
 */
package org.jalvovia.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HttpMessageTest {

    @Test
    public void fieldsIgnoreCaseAndResponseKeepsItsStatus() {
        HttpResponse response = new HttpResponse();
        response.put("Upgrade", "websocket");
        // The second put differs only in case, so it replaces the first; a lookup in any case then
        // yields "h2c".
        response.put("upgrade", "h2c");
        response.setHttpStatus((short) 101);
        response.setHttpStatusMessage("Switching Protocols");
        assertEquals("h2c", response.getFieldValue("UPGRADE"));
        assertFalse(response.hasFieldValue("Connection"));
        // A missing field reads as an empty string, not null.
        assertEquals("", response.getFieldValue("Connection"));
        assertEquals(101, response.getHttpStatus());
        assertEquals("Switching Protocols", response.getHttpStatusMessage());
        // Only one field is left after the replacement; the check ignores which case its stored
        // name kept.
        assertEquals("upgrade", response.iterateHttpFields().next().toLowerCase());
        HttpResource resource = new HttpResource();
        // A new resource's target defaults to "*" before one is set.
        assertEquals("*", resource.getResourceDescriptor());
        resource.setResourceDescriptor("/wsock");
        assertTrue(resource.getResourceDescriptor().startsWith("/"));
    }
}
