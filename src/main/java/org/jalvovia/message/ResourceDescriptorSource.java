/*
 * A readable message that also reports its resource descriptor.
 */
package org.jalvovia.message;

public interface ResourceDescriptorSource extends ReadableHttpMessage {

    public String getResourceDescriptor();
}
