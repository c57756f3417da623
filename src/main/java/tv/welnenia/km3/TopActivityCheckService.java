/*
 * Handles a tap on a push notification. It removes the app's notifications, resets the counter and
 * duplicate set, and records the click, then routes the user. An open live view leaves through its
 * chat connection if there is one and is otherwise finished; an open VOD view is finished;
 * otherwise MainActivity starts.
 */
package tv.welnenia.km3;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import java.util.HashSet;

import tv.welnenia.km3.activity.MainActivity;
import tv.welnenia.km3.data.APP_DATA;

public class TopActivityCheckService extends Service {

    String TAG = "RNX_TV";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll(); // 노티피케이션을 모두 제거

        SharedPreferences pref = getSharedPreferences(TAG, 0);
        SharedPreferences.Editor editor = pref.edit();
        // PUSH_TYPE and PUSH_KEY stay stored here, unlike in the delete receiver.
        editor.putStringSet("NOTI_MSG", new HashSet<String>());
        editor.putBoolean("PUSH_CLICK", true);
        editor.putInt("NOTI_KEY", 1);
        editor.commit();

        Log.d(TAG, "TopActivityCheckService()");

        if(APP_DATA.getInstance().getLiveViewActivity() != null){
            if(APP_DATA.getInstance().getChatConnection() != null) {
                APP_DATA.getInstance().getChatConnection().exitChat();
            }else{
                APP_DATA.getInstance().getLiveViewActivity().goFinish();
            }
        } else if (APP_DATA.getInstance().getVodViewActivity() != null) {
            APP_DATA.getInstance().getVodViewActivity().goFinish();
        } else {
            Intent mainIntent = new Intent(this, MainActivity.class);
            // NEW_TASK is required to start an activity from a service. CLEAR_TOP finishes any
            // activities above an existing MainActivity.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainIntent);
        }

        stopSelf();

        return super.onStartCommand(intent, flags, startId);
    }
}
