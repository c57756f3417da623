/*
 * An HTTP message that also carries a resource descriptor. The descriptor starts as "*" and can
 * never be set to null.
 */
package org.jalvovia.message;

public class HttpResource extends BaseHttpMessage implements ResourceDescriptorHolder {

    private String resourceDescriptor = "*";

    @Override
    public String getResourceDescriptor() {
        return resourceDescriptor;
    }

    @Override
    public void setResourceDescriptor(String resourceDescriptor) {
        // Rejecting null keeps getResourceDescriptor from ever returning null.
        if(resourceDescriptor == null) {
            throw new IllegalArgumentException("http resource descriptor must not be null");
        }
        this.resourceDescriptor = resourceDescriptor;
    }
}
