/*
 * Checks FileLog's level filter, its size-based rotation and the copy it builds for sending, all
 * in the log folder under the application's cache directory.
 */
package kr.solsavel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileLogTest {

    /**
     * Reads a whole file as UTF-8 text.
     */
    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void writesAtLevelRotatesAndCopies() throws Exception {
        GlobalContext.context = RuntimeEnvironment.getApplication();
        // The log path is taken once per process; each test has its own cache dir.
        Field path = FileLog.class.getDeclaredField("logFilePath");
        path.setAccessible(true);
        // Clearing the static path makes the next Initialize resolve it again against this test's
        // context.
        path.set(null, null);
        // At level WARNING, the error and warning lines are written and the info and debug lines
        // are dropped.
        FileLog.Initialize(FileLog.LOG_WARNING);

        FileLog.Loge("T", "error %d", 1);
        FileLog.Logw("T", "warning %d", 2);
        FileLog.Logi("T", "info %d", 3);
        // Log takes the level directly, and the tag is part of the format string.
        FileLog.Log(FileLog.LOG_DEBUG, "T: debug %d", 4);
        File log = new File(GlobalContext.context.getCacheDir(), "log/current.log");
        String text = read(log);
        assertTrue(text.contains("T: error 1") && text.contains("T: warning 2"));
        assertFalse(text.contains("info 3") || text.contains("debug 4"));

        // Each line is 262144 characters of x. Five of them come to 1310720 bytes, past the
        // 1048576 mark. The file is expected to be rotated to current.0.log, ending above 1 MiB,
        // while the new current file stays under 1 MiB.
        char[] big = new char[256 * 1024];
        Arrays.fill(big, 'x');
        for (int i = 0; i < 5; i++) {
            FileLog.Logw("T", "%s", new String(big));
        }
        File old = new File(GlobalContext.context.getCacheDir(), "log/current.0.log");
        assertTrue(old.length() > 1048576);
        assertTrue(log.length() < 1048576);

        // The send copy is the header, then the archive, then the current file.
        File sent = FileLog.Copy("HEADER\n");
        assertTrue(read(sent).startsWith("HEADER\n"));
        // 7 is the length of "HEADER\n", so the copy must be exactly the header plus both files
        // byte for byte.
        assertEquals(7 + old.length() + log.length(), sent.length());
        // Resets the static level to INFO so later tests in the process do not inherit WARNING.
        FileLog.Initialize(FileLog.LOG_INFO);
    }
}
