// Stand-in for the IgaWorks Adbrix SDK (com.igaworks.adbrix.IgawAdbrix): records the calls.
package com.igaworks.adbrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IgawAdbrix {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public static void firstTimeExperience(String name) {
        calls.add("firstTimeExperience(" + name + ")");
    }

    public static void retention(String name) {
        calls.add("retention(" + name + ")");
    }
}
