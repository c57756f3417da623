/*
 * Turns Firebase push messages into system notifications, and saves each new push token to
 * preferences and APP_DATA. A data payload supplies the body, a title and an optional JSON extra
 * whose mode and key are saved to preferences. A notification payload supplies only a title and
 * body. Both paths end in sendNotification(String), which drops bodies it has already shown,
 * advances a stored counter and builds a notification that starts TopActivityCheckService when
 * tapped. It then posts the notification through notiSetting, either at once or after ImageDown
 * fetches a picture. The duplicate set and counter live in a preferences file that
 * NotiDeleteBroadcastReceiver and TopActivityCheckService also reset.
 */
package tv.welnenia.km3;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import androidx.core.app.NotificationCompat;
import android.text.Html;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import tv.welnenia.km3.data.APP_DATA;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * This is also the name of the preferences file, the same name the delete receiver and tap
     * service open, so all three share one store.
     */
    String TAG = "RNX_TV";

    /**
     * Both are reopened at the start of each callback, and every helper below writes through this
     * one editor.
     */
    SharedPreferences pref;
    SharedPreferences.Editor editor;

    String PUSH_SOUND_KEY = "PUSH_SOUND";
    String PUSH_TYPE = "PUSH_TYPE";
    String PUSH_KEY = "PUSH_KEY";

    /**
     * These are fields, not locals: setPushData fills them from an extra and
     * sendNotification(String) reads them. A value stays until a later message overwrites it.
     */
    String imagePath = "";
    String title = "";

    /**
     * Set from the PUSH_SOUND preference, on the data path only.
     */
    boolean isSound = false;

    NotificationCompat.Builder notificationBuilder;
    NotificationManager notificationManager;

    /**
     * The notification id. It is reloaded from preferences for each message, which stores the next
     * value at once; the message posts it plus one.
     */
    private int notiKey = 1;


    @Override
    public void onNewToken(String token) {
        // The editor must exist before sendRegistrationToServer, which writes through it.
        pref = getSharedPreferences(TAG, 0);
        editor = pref.edit();

        sendRegistrationToServer(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        pref = getSharedPreferences(TAG, 0);
        editor = pref.edit();

        // A data payload wins; the notification part is read only when the data map is empty.
        if (remoteMessage.getData().size() > 0) {
            sendNotification(remoteMessage.getData());
        } else if (remoteMessage.getNotification() != null) {
            // A missing or empty body posts nothing.
            if (remoteMessage.getNotification().getBody() != null && remoteMessage.getNotification().getBody().length() > 0) {
                // This path leaves isSound, imagePath and the stored push keys as earlier messages
                // left them.
                title = remoteMessage.getNotification().getTitle();
                sendNotification(remoteMessage.getNotification().getBody());
            }
        }
    }

    /**
     * Downloads the image on a background thread, then styles and posts on the main thread the
     * notification it was created for.
     */
    class ImageDown extends AsyncTask<String, Void, Bitmap> {
        private String title;
        private String message;
        private String imageUrl;
        // this message's own builder and key: a message that comes during the download replaces the service's
        private NotificationCompat.Builder builder = notificationBuilder;
        private int key = notiKey;

        public ImageDown(String title, String message, String imageUrl) {
            this.title = title;
            this.message = message;
            this.imageUrl = imageUrl;
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            // The bitmap stays null on a bad URL, a failed connection or an undecodable stream.
            // onPostExecute then falls back to text.
            Bitmap bitmap = null;

            try {
                URL url = new URL(imageUrl);
                HttpURLConnection conn;
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.connect();

                InputStream is;
                is = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(is);

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            NotificationCompat.Style bigStyle;
            if(bitmap == null){
                bigStyle = new NotificationCompat.BigTextStyle().bigText(message);
                builder.setStyle(bigStyle);
            }else{
                bigStyle = new NotificationCompat.BigPictureStyle(builder).setBigContentTitle(title).setSummaryText(message).bigPicture(bitmap);
                builder.setStyle(bigStyle);
            }

            // Posting waits for the download, so this notification can appear after one from a
            // later message that had no image.
            notiSetting(builder, key);
        }
    }


    /**
     * The last step for every notification: vibration, optional sound, delete hook, then posting
     * with the id after the message's key.
     */
    private void notiSetting(NotificationCompat.Builder notificationBuilder, int notiKey) {
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The pattern is pairs of off and on times in milliseconds: start at once, vibrate 100,
        // pause 200, vibrate 300.
        notificationBuilder.setVibrate(new long[]{0, 100, 200, 300});

        if (isSound) {
            notificationBuilder.setSound(soundUri);
        }

        Intent intent = new Intent(this, NotiDeleteBroadcastReceiver.class);
        // Request code 0 and the same intent give every notification one shared PendingIntent.
        // Dismissing any of them runs the receiver that resets the counter and duplicate set.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
        notificationBuilder.setDeleteIntent(pendingIntent);

        APP_DATA.Debug("MyFirebaseMessagingService - notiSetting(notiKey) : " + notiKey);
        // The posted id is the key plus one, the value sendNotification stored. For example, stored 1
        // posts id 2 and stores 2, and the next message posts id 3.
        notificationManager.notify(notiKey + 1, notificationBuilder.build());
    }


    private void sendNotification(String messageBody) {
        if (title == null || title.length() <= 0) {
            title = getResources().getString(R.string.app_name);
        }

        APP_DATA.Debug("MyFirebaseMessagingService - sendNotification(message) : " + messageBody);
        // copy, since the set returned by SharedPreferences must not be modified
        Set<String> notiSet = new HashSet<String>(pref.getStringSet("NOTI_MSG", new HashSet<String>()));
        // A body already in NOTI_MSG is dropped before the counter moves. If "Hi" was posted and
        // the set has not been cleared since, a second "Hi" shows nothing.
        if(notiSet.contains(messageBody)){
            return;
        }
        notiSet.add(messageBody);
        editor.putStringSet("NOTI_MSG", notiSet);
        editor.commit();
        // Picks up the counter stored by the previous message, or 1 after a reset, and stores the next
        // at once, so that a message coming while this one's image loads takes the next id.
        notiKey = pref.getInt("NOTI_KEY", 1);
        editor.putInt("NOTI_KEY", notiKey + 1);
        editor.commit();

        Intent intent = new Intent(this, TopActivityCheckService.class);
        // A tap starts TopActivityCheckService. The stored push type and key go along as extras
        // only when they are non-empty.
        if (pref.getString(PUSH_TYPE, "").length() > 0) {
            intent.putExtra(PUSH_TYPE, pref.getString(PUSH_TYPE, ""));
        }
        if (pref.getString(PUSH_KEY, "").length() > 0) {
            intent.putExtra(PUSH_KEY, pref.getString(PUSH_KEY, ""));
        }

        // notiKey as the request code gives each message its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the extras when a code comes back, for example after the
        // counter resets to 1.
        PendingIntent pendingIntent = PendingIntent.getService(this, notiKey, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        notificationBuilder = new NotificationCompat.Builder(this, "fcm_default_channel")
                .setLargeIcon(((BitmapDrawable) getResources().getDrawable(R.mipmap.ic_launcher)).getBitmap())
                .setSmallIcon(R.mipmap.ic_stat_push_icon)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android 8 a notification needs its channel to exist, so the channel matching the
        // builder's id is created here on each message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "fcm_default_channel";

            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // When an image URL is stored, posting waits for ImageDown; otherwise the body is posted
        // at once with expanded text.
        if(imagePath.length() > 0){
            ImageDown task = new ImageDown(title, messageBody, imagePath);
            task.execute();
        }else{
            NotificationCompat.Style bigStyle = new NotificationCompat.BigTextStyle().bigText(messageBody);
            notificationBuilder.setStyle(bigStyle);

            notiSetting(notificationBuilder, notiKey);
        }
    }

    private void sendNotification(Map<String, String> data) {
        String message = data.get("msg");
        String extra = data.get("extra");

        title = data.get("title");

        // Without msg nothing is shown, though title has already been overwritten.
        if (message == null) {
            return;
        }

        if(message.contains("<p>")){
            // A body with a paragraph tag is rendered as HTML and flattened to plain text.
            message = String.valueOf(Html.fromHtml(message));
        }

        // With no extra and no title, the stored push type and key are cleared so a tap carries
        // none. With a title but no extra, they keep earlier values.
        if (extra == null) {
            if (title == null || title.length() <= 0) {
                editor.putString(PUSH_TYPE, "");
                editor.putString(PUSH_KEY, "");
                editor.commit();
            }
        } else {
            setPushData(extra);
        }

        isSound = pref.getBoolean(PUSH_SOUND_KEY, false);

        sendNotification(message);
    }

    private void sendRegistrationToServer(String token) {
        editor.putString("PUSH_TOKEN", token);
        editor.commit();
        APP_DATA.getInstance().PUSH_TOKEN = token;
    }

    private void setPushData(String dataMsg) {
        try {
            // A malformed extra throws here, before anything is staged, so the keys, title and
            // imagePath keep their previous values.
            JSONObject obj = new JSONObject(dataMsg);

            // A missing or JSON-null mode or seq_key is stored as an empty string, which
            // sendNotification(String) treats as absent.
            editor.putString(PUSH_TYPE, obj.isNull("mode") ? "" : obj.getString("mode"));
            editor.putString(PUSH_KEY, obj.isNull("seq_key") ? "" : obj.getString("seq_key"));
            // Because this runs after the data payload's title is read, the extra's title wins
            // when present.
            if(!obj.isNull("title")){
                title = obj.getString("title");
            }
            if(!obj.isNull("image_url")){
                imagePath = obj.getString("image_url");
            }
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
