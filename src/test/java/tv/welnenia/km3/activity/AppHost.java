package tv.welnenia.km3.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import fi.iki.elonen.NanoHTTPD;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import tv.welnenia.km3.data.APP_DATA;

/**
 * Plays Android's part for the app under Robolectric: starts the backend stand-in, launches MainActivity from the
 * launcher intent in a fresh process state, taps Allow when the app asks for permissions, starts the activities and
 * services the app starts, hands results back to their callers, and reads what the screen holds.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final Backend backend;
    /** Intents the app sent to other apps (share, browser, market...). */
    public final List<Intent> outside = new ArrayList<>();
    /**
     * Kept in launch order, so the newest activity is last. top() and stop() walk this list from
     * the end.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Pending start-for-result calls, kept so a result can be handed back when the started
     * activity finishes.
     */
    private final List<ShadowActivity.IntentForResult> requests = new ArrayList<>();
    /**
     * Compares by identity, so each permission request object is answered once however often it
     * stays the last one.
     */
    private final java.util.Set<Object> answered = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    /** A host with the backend stand-in on port 8000, or with nothing listening there when backendUp is false. */
    public AppHost(boolean backendUp) throws Exception {
        // Clears the APP_DATA singleton by reflection so each host starts from a fresh state. This
        // relies on the field being called "instance".
        Field single = APP_DATA.class.getDeclaredField("instance");
        single.setAccessible(true);
        single.set(null, null);
        // With no backend, holdConnections would fail, and screen() reports the token as "not
        // held".
        backend = backendUp ? new Backend() : null;
        if (backend != null) {
            backend.start();
        }
    }

    public void stop() {
        // Tears activities down newest first, as the back stack would, and skips any already
        // destroyed.
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (!screens.get(i).get().isDestroyed()) {
                screens.get(i).pause().stop().destroy();
            }
        }
        if (backend != null) {
            backend.stop();
        }
    }

    /** Launches the app as the home screen would, and runs it until the main pages are made or it gives up. */
    public MainActivity start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch(launch);
        final MainActivity main = (MainActivity) screens.get(0).get();
        // Waits up to 10 s for the main pages or a finish. The extra 300 ms lets work posted after
        // that run too.
        run(10000, () -> main.adapterMain != null || main.isFinishing());
        run(300, () -> false);
        return main;
    }

    /** The activity in front. */
    public Activity top() {
        // Returns null when every activity is finishing or destroyed. Callers like page() and
        // back() do not check for null.
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity a = screens.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) {
                return a;
            }
        }
        return null;
    }

    /** The page a user sees in front: the centre page of the main screen, else the last visible WebView. */
    public WebView page() {
        Activity a = top();
        if (a instanceof MainActivity) {
            // Index 1 is the centre page of the main pager.
            return ((MainActivity) a).adapterMain.getWV(1);
        }
        List<WebView> views = new ArrayList<>();
        collect(a.getWindow().getDecorView(), views);
        // Depth-first order, so the last visible WebView in the view tree counts as the one in
        // front.
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    /** A page follows a link: the app's WebViewClient decides, else the page loads it. */
    public void follow(String url) {
        WebView view = page();
        if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url)) {
            view.loadUrl(url);
        }
        run(3000, () -> false);
    }

    /** The system opens a link with the app (VIEW intent), as a browser or another app would. */
    public void open(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(uri));
        intent.setPackage(app.getPackageName());
        deliver(intent, null);
        run(3000, () -> false);
    }

    /** Firebase delivers a data message (k=v&k=v, values URL-encoded) to the app's messaging service. */
    public void push(String data) throws Exception {
        java.util.Map<String, String> map = new java.util.HashMap<>();
        // The limit of 2 keeps any "=" inside a value. A pair without "=" gets an empty value, and
        // a repeated key keeps the last value.
        for (String pair : data.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(kv[0], java.net.URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
        }
        Robolectric.buildService(tv.welnenia.km3.MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage(map, null));
        run(3000, () -> false);
    }

    /** The user taps the newest notification (tap true) or swipes it away; the system then takes it off. */
    public void notification(boolean tap) throws Exception {
        android.app.NotificationManager manager = app.getSystemService(android.app.NotificationManager.class);
        android.service.notification.StatusBarNotification[] shown = manager.getActiveNotifications();
        // Throws when nothing is shown. The notification is cancelled before its intent is sent,
        // as the system removes it first.
        android.service.notification.StatusBarNotification last = shown[shown.length - 1];
        manager.cancel(last.getTag(), last.getId());
        (tap ? last.getNotification().contentIntent : last.getNotification().deleteIntent).send();
        run(3000, () -> false);
    }

    /**
     * A page's file input is tapped and the gallery, another app, answers the app's pick request with uri (null:
     * cancelled). Returns what the page's callback gets; what the app starts next (the cropper) runs in run().
     */
    public List<android.net.Uri[]> upload(android.net.Uri uri) {
        WebView view = page();
        List<android.net.Uri[]> got = new ArrayList<>();
        // The page callback just collects what it is handed. The chooser params are left null.
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, got::add, null);
        run(200, () -> false);
        // Expects the pick request to be the most recent intent sent out to another app.
        Intent pick = outside.get(outside.size() - 1);
        shadowOf(top()).receiveResult(pick, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                uri == null ? null : new Intent().setData(uri));
        return got;
    }

    public void back() {
        top().onBackPressed();
        run(1000, () -> false);
    }

    /** Holds each new connection to the backend (at most 10 s) until released, once a request starting with after has come (null: at once). */
    public void holdConnections(String after, CountDownLatch release) {
        // The wait runs on the thread about to serve the connection, so nothing is served until
        // release, a 10 s timeout, or an interrupt. The "after" check is made once, when each
        // connection arrives.
        backend.setAsyncRunner(new NanoHTTPD.DefaultAsyncRunner() {
            @Override
            public void exec(NanoHTTPD.ClientHandler code) {
                try {
                    if (after == null || backend.received().stream().anyMatch(m -> m.startsWith(after))) {
                        release.await(10, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException ignored) {
                }
                super.exec(code);
            }
        });
    }

    /** Runs the main looper as time passes (20 ms a step), doing the system's part each step, until done or timeout. */
    public void run(long millis, BooleanSupplier done) {
        // Each step moves the looper clock 20 ms and then sleeps 20 ms for real, so backend and
        // download threads can progress. A limit of 0 runs no step and never checks done.
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            system();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the run early and leaves the interrupt flag cleared.
                return;
            }
        }
    }

    private void system() {
        // Works on a copy because delivering intents here can launch new screens.
        for (ActivityController<? extends Activity> c : new ArrayList<>(screens)) {
            Activity a = c.get();
            ShadowActivity shadow = shadowOf(a);
            ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
            // A destroyed activity's request is ignored, and add() fails for a request already
            // answered. Every permission asked for is granted.
            if (asked != null && !a.isDestroyed() && answered.add(asked)) {
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                int[] granted = new int[asked.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
            }
            ShadowActivity.IntentForResult next;
            // requestCode is -1 for a plain startActivity, so only real for-result starts are kept
            // as requests.
            while ((next = shadow.getNextStartedActivityForResult()) != null) {
                deliver(next.intent, next.requestCode >= 0 ? next : null);
            }
            // A finishing activity is destroyed here, and its pending result goes to whatever is
            // in front afterwards.
            if (a.isFinishing() && !a.isDestroyed()) {
                c.pause().stop().destroy();
                for (ShadowActivity.IntentForResult r : new ArrayList<>(requests)) {
                    // Matches by the started class name, so the first pending request for that
                    // class takes the result.
                    if (r.intent.getComponent() != null && r.intent.getComponent().getClassName().equals(a.getClass().getName())) {
                        requests.remove(r);
                        Activity caller = top();
                        if (caller != null) {
                            shadowOf(caller).receiveResult(r.intent, shadow.getResultCode(), shadow.getResultIntent());
                        }
                    }
                }
            }
        }
        Intent service;
        // Services the app started are created and started here, each as a new instance.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            startService(service);
        }
    }

    private void deliver(Intent intent, ShadowActivity.IntentForResult request) {
        ComponentName target = intent.getComponent();
        if (target == null) {
            // An implicit intent is kept in the app only if it resolves to one of the app's own
            // activities.
            android.content.pm.ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null && info.activityInfo.packageName.equals(app.getPackageName())) {
                target = new ComponentName(app, info.activityInfo.name);
            }
        }
        // Permission requests are answered from getLastRequestedPermission in system(), so the
        // intent itself is dropped.
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            return; // the permission dialog: answered above
        }
        if (target == null || !target.getPackageName().equals(app.getPackageName())) {
            if (android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(intent.getAction())) {
                org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true); // the user allows it on that settings screen
            }
            outside.add(intent);
            return;
        }
        for (ActivityController<? extends Activity> c : screens) {
            Activity a = c.get();
            boolean onTop = a == top();
            // Single-top reuses only the activity in front. CLEAR_TOP or REORDER_TO_FRONT reuse
            // the first matching instance in launch order and leave the activities above it in
            // place.
            boolean singleTop = onTop && ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                    || launchMode(target) == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP);
            boolean reuse = (intent.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) != 0;
            if (!a.isFinishing() && a.getClass().getName().equals(target.getClassName()) && (singleTop || reuse)) {
                c.pause().newIntent(intent).resume(); // Android pauses an activity around onNewIntent
                return;
            }
        }
        if (request != null) {
            requests.add(request);
        }
        launch(intent.setComponent(target));
    }

    private int launchMode(ComponentName target) {
        try {
            return app.getPackageManager().getActivityInfo(target, 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            // -1 matches no launch mode, so an unknown activity is never treated as single-top.
            return -1;
        }
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) {
        try {
            // The component must already be set and the class must be on the test classpath.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            screens.add(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Flags 0 and start id 1, as for a first start.
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void collect(View v, List<WebView> into) {
        // An invisible or gone view hides its whole subtree, so none of its WebViews are
        // collected.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof WebView) {
            into.add((WebView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), into);
            }
        }
    }

    /** What the screen holds: each open activity with its pages' URLs, the main screen's intro, the last toast and dialog. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        for (ActivityController<? extends Activity> c : screens) {
            Activity a = c.get();
            if (a.isDestroyed()) {
                continue;
            }
            out.append(a.getClass().getSimpleName()).append(a.isFinishing() ? " (finishing)\n" : "\n");
            if (a instanceof MainActivity && ((MainActivity) a).intro_FL != null) {
                out.append("  intro ").append(((MainActivity) a).intro_FL.getVisibility() == View.VISIBLE ? "shown\n" : "hidden\n");
            }
            if (a instanceof MainActivity && ((MainActivity) a).pagerView != null) {
                out.append("  pager shows page ").append(((MainActivity) a).pagerView.getCurrentItem()).append('\n');
            }
            List<WebView> views = new ArrayList<>();
            collect(a.getWindow().getDecorView(), views);
            for (WebView w : views) {
                // A WebView with no id shows an empty name.
                out.append("  page ").append(w.getId() > 0 ? a.getResources().getResourceEntryName(w.getId()) : "")
                        .append(": ").append(shadowOf(w).getLastLoadedUrl()).append('\n');
            }
        }
        for (android.service.notification.StatusBarNotification n : app.getSystemService(android.app.NotificationManager.class).getActiveNotifications()) {
            out.append("notification: ").append(n.getNotification().extras.getCharSequence(android.app.Notification.EXTRA_TITLE)).append(" / ")
                    .append(n.getNotification().extras.getCharSequence(android.app.Notification.EXTRA_TEXT))
                    .append(n.getNotification().extras.containsKey(android.app.Notification.EXTRA_PICTURE) ? " (picture)\n" : "\n");
        }
        String token = app.getSharedPreferences("RNX_TV", 0).getString("PUSH_TOKEN", "");
        if (!token.isEmpty()) {
            int user = APP_DATA.getInstance().userKey;
            // Counts as "held" only if the backend stores this exact token for the user APP_DATA
            // holds.
            out.append("push token ").append(token).append(backend != null && token.equals(backend.pushToken(user)) ? ", held" : ", not held")
                    .append(" by the backend for user ").append(user).append('\n');
        }
        // The latest toast can be left over from an earlier step, since it is never cleared here.
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog: ").append(shadowOf(dialog).getMessage()).append('\n');
        }
        for (Intent i : outside) {
            out.append("sent to another app: ").append(i).append('\n');
        }
        return out.toString();
    }
}
