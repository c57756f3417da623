// Stand-in for the ALineConnect SDK (kr.alinesoft.connect.ALineConnect): records the calls.
package kr.alinesoft.connect;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records each initialize_cpe call by activity class name.
 */
public class ALineConnect {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public static void initialize_cpe(Activity activity) {
        calls.add("initialize_cpe(" + activity.getClass().getName() + ")");
    }
}
