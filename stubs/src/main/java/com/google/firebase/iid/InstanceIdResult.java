// Stand-in for Firebase instance id's result (com.google.firebase.iid.InstanceIdResult).
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
