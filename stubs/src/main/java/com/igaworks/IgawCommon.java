// Stand-in for the IgaWorks SDK's common entry (com.igaworks.IgawCommon): records the calls.
package com.igaworks;

import android.app.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IgawCommon {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public static void autoSessionTracking(Application application) {
        calls.add("autoSessionTracking(" + application.getPackageName() + ")");
    }
}
