package tv.welnenia.km3.activity;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: runs the app as a phone would, with the backend stand-in, and prints the screen after the start and after
 * each step of -Dsteps (space separated): a link a page follows (wappcall://..., http...), "open:URI" for a deep link,
 * "push:k=v&k=v" for a push message's data, "tap" or "dismiss" for the newest notification, "upload:URI" for a page's
 * file input answered by the gallery with URI ("upload:cancel": nothing picked), "back" for the back key, "wait:MS" to
 * let time pass, "room:SUBJECT" for a broadcaster (a second chat client) making a live room (keys count from 1001),
 * "say:TEXT" for it to talk there.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        AppHost host = new AppHost(true);
        Broadcaster caster = null;
        try {
            host.start();
            System.out.println("== started\n" + host.screen());
            String steps = System.getProperty("steps", "").trim();
            for (String step : steps.isEmpty() ? new String[0] : steps.split("\\s+")) {
                String note = "";
                if (step.startsWith("open:")) {
                    host.open(step.substring(5));
                } else if (step.startsWith("push:")) {
                    host.push(step.substring(5));
                } else if (step.equals("tap") || step.equals("dismiss")) {
                    host.notification(step.equals("tap"));
                } else if (step.startsWith("upload:")) {
                    List<Uri[]> got = host.upload(step.equals("upload:cancel") ? null : Uri.parse(step.substring(7)));
                    ShadowActivity.IntentForResult crop = shadowOf(host.top()).peekNextStartedActivityForResult();
                    host.run(3000, () -> !got.isEmpty());
                    note = (crop == null ? "" : "cropper asked for aspect "
                            + Arrays.toString(crop.intent.getIntArrayExtra("CROP_IMAGE_EXTRA_ASPECT_RATIO")) + "\n")
                            + "page's file input got: " + (got.isEmpty() ? "nothing" : Arrays.toString(got.get(0))) + "\n";
                } else if (step.equals("back")) {
                    host.back();
                } else if (step.startsWith("room:")) {
                    caster = new Broadcaster(step.substring(5));
                    System.out.println("room " + caster.key);
                } else if (step.startsWith("say:")) {
                    caster.say(step.substring(4));
                    host.run(1000, () -> false);
                } else if (step.startsWith("wait:")) {
                    host.run(Long.parseLong(step.substring(5)), () -> false);
                } else {
                    host.follow(step);
                }
                System.out.println("== " + step + "\n" + host.screen() + note);
            }
        } finally {
            host.stop();
        }
    }
}
