/*
 * A writable message whose resource descriptor can also be set.
 */
package org.jalvovia.message;

public interface ResourceDescriptorHolder extends ResourceDescriptorSource, MutableHttpMessage {

    public void setResourceDescriptor(String descriptor);
}
