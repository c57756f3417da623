/*
 * Runs when a notification from MyFirebaseMessagingService is dismissed and resets its shared
 * preferences. The push type and key are emptied, the counter goes back to 1 and the duplicate set
 * is cleared. The next message then posts id 2 again and any body can be shown once more.
 */
package tv.welnenia.km3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashSet;

public class NotiDeleteBroadcastReceiver extends BroadcastReceiver {

    String TAG = "RNX_TV";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("KLIVE", "NotiDeleteBroadcastReceiver");

        SharedPreferences pref = context.getSharedPreferences(TAG, 0);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("PUSH_TYPE", "");
        editor.putString("PUSH_KEY", "");
        editor.putInt("NOTI_KEY", 1);
        editor.putStringSet("NOTI_MSG", new HashSet<String>());
        
        editor.commit();
    }
}
