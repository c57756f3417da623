/*
 * Mirrors log messages to Android logcat and to a text file in the log folder of the app cache,
 * filtered by one process-wide level. Log, Logd, Loge, Logi, Logw, Initialize, Clear and Copy all
 * run under one static lock. appendLine and copyFile are called only from inside them, so writes,
 * rotation and copying never interleave. The file path is set when the first line is written. Once
 * the file passes 1 MiB it is renamed to current.0.log, replacing any earlier archive. Copy joins
 * an optional header, the archive and the current file into send.log and returns it, and two
 * random-number helpers sit alongside.
 */
package kr.solsavel.common;

import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileLog {

           /**
            * Guards logFilePath, the log files and updates of logLevel.
            */
           private final static Object lock = new Object();
           public static final int LOG_NONE = 0;
           public static final int LOG_ERROR = 1;
           public static final int LOG_WARNING = 2;
           public static final int LOG_INFO = 3;
           public static final int LOG_DEBUG = 4;
           public static final int LOG_TRACE = 5;
           /**
            * A message is kept when its level is at most this value, so higher constants give more
            * output, and LOG_NONE turns off even errors. It is volatile because printStackTrace
            * reads it without the lock.
            */
           private static volatile int  logLevel = LOG_INFO;
           /**
            * Null until appendLine writes the first line, so Clear does nothing before then.
            */
           private static  String logFilePath = null;

           /**
            * Deletes only the current file; the archived current.0.log is left in place.
            */
           public static void Clear() {

                      synchronized (lock) {

                                 if (logFilePath == null) {
                                              return;
                                 }

                                 try {
                                              File f = new File(logFilePath);
                                              if (f.exists())
                                                         f.delete();
                                 } catch (Exception e) {
                                              e.printStackTrace();
                                 }
                      }
           }

           /**
            * The destination is deleted first because every later write appends to it; without
            * that, each Copy would grow send.log with the content of earlier copies.
            */
           public static File Copy(String header) {

                      synchronized (lock) {

                                 String destPath = GlobalContext.context.getCacheDir() + "/log/send.log";
                                 File destFile = new File(destPath);
                                 if (destFile != null) {
                                              destFile.delete();
                                 }
                                 if (header != null) {
                                              try (BufferedWriter bw = new BufferedWriter(new FileWriter(destPath, true))) {
                                                         bw.append(header);
                                              } catch (IOException e) {
                                                         Log.e("FileLog", "Copy exception: " + e.toString());
                                              }
                                 }
                                 // The archive holds older lines than the current file, so copying
                                 // it first keeps send.log in time order.
                                 String archivePath = GlobalContext.context.getCacheDir() + "/log/current.0.log";
                                 File f = new File(archivePath);
                                 if (f != null && f.exists()) {
                                              copyFile(archivePath, destPath);
                                 }
                                 copyFile(logFilePath, destPath);

                                 return destFile;
                      }
           }

           /**
            * Only the level changes; the file location is still set lazily by appendLine.
            */
           public static void Initialize(int level) {
                      synchronized (lock) {
                                 logLevel = level;
                      }
           }

           /**
            * Sends the message to logcat split into tag and text at the first ": ", and appends
            * the whole message to the file. For example "Net: up" gives tag "Net" and text "up";
            * with no ": " both stay empty for logcat, while the file still gets the whole line. A
            * level that passes the filter but is not in the switch, such as 0 under any enabled
            * level, skips logcat and still reaches the file.
            */
           public static void Log(int level, String format, Object... args) {

                      synchronized (lock) {

                                 // With the default LOG_INFO (3), a LOG_DEBUG (4) call returns
                                 // here while a LOG_ERROR (1) call passes.
                                 if (logLevel == LOG_NONE || level >  logLevel) {
                                              return;
                                 }

                                 try {

                                              String tag = "";
                                              String logMsg = "";
                                              // A bad format or argument throws here and is caught
                                              // below, so the message is dropped and nothing is
                                              // written.
                                              String msg = String.format(format, args);
                                              int index = msg.indexOf(": ");
                                              if (index >= 0) {
                                                         tag = msg.substring(0, index);
                                                         logMsg = msg.substring(index + 2);
                                              }
                                              switch (level) {
                                                         case LOG_ERROR:
                                                                                 Log.e(tag, logMsg);
                                                                                 break;
                                                         case LOG_WARNING:
                                                                                 Log.w(tag, logMsg);
                                                                                 break;
                                                         case LOG_INFO:
                                                                                 Log.i(tag, logMsg);
                                                                                 break;
                                                         case LOG_DEBUG:
                                                                                 Log.d(tag, logMsg);
                                                                                 break;
                                                         // Trace and debug share logcat's debug priority;
                                                         // only the level filter tells them apart.
                                                         case LOG_TRACE:
                                                                                 Log.d(tag, logMsg);
                                                                                 break;
                                              }
                                              appendLine(msg);
                                 } catch (Exception e) {
                                              e.printStackTrace();
                                 }
                      }
           }

           /**
            * Follows the same path as Log at LOG_DEBUG, but the tag is passed separately and
            * rejoined as "tag: msg" so file lines look alike. It passes at LOG_DEBUG and
            * LOG_TRACE.
            */
           public static void Logd(String tag, String format, Object... args) {

                      synchronized (lock) {

                                 if (logLevel < LOG_DEBUG) {
                                              return;
                                 }
                                 try {
                                              String msg = String.format(format, args);
                                              Log.d(tag, msg);
                                              appendLine(tag + ": " + msg);
                                 } catch (Exception e) {
                                              e.printStackTrace();
                                 }
                      }
           }

           /**
            * Passes at every level except LOG_NONE.
            */
           public static void Loge(String tag, String format, Object... args) {
                      synchronized (lock) {

                                 if (logLevel < LOG_ERROR) {
                                              return;
                                 }
                                 try {
                                              String msg = String.format(format, args);
                                              Log.e(tag, msg);
                                              appendLine(tag + ": " + msg);
                                 } catch (Exception e) {
                                              e.printStackTrace();
                                 }
                      }
           }

           /**
            * Passes at LOG_INFO and above.
            */
           public static void Logi(String tag, String format, Object... args) {
                      synchronized (lock) {

                                 if (logLevel < LOG_INFO) {
                                              return;
                                 }
                                 try {
                                              String msg = String.format(format, args);
                                              Log.i(tag, msg);
                                              appendLine(tag + ": " + msg);
                                 } catch (Exception e) {
                                              e.printStackTrace();
                                 }
                      }
           }

           /**
            * Passes at LOG_WARNING and above.
            */
           public static void Logw(String tag, String format, Object... args) {
                      synchronized (lock) {

                                 if (logLevel < LOG_WARNING) {
                                              return;
                                 }
                                 try {
                                              String msg = String.format(format, args);
                                              Log.w(tag, msg);
                                              appendLine(tag + ": " + msg);
                                 } catch (Exception e) {
                                              e.printStackTrace();
                                 }
                      }
           }

           /**
            * Callers must hold lock, since this reads and sets the shared path and renames files.
            * The size check comes before the write, so a file can end up one line over 1 MiB.
            * After a rename, the FileWriter below creates a fresh current.log.
            */
           private static void appendLine(String msg) {

                      if (logFilePath == null) {
                                 // The folder is created once, together with the path; FileWriter
                                 // cannot create a file in a missing folder.
                                 String logPath = GlobalContext.context.getCacheDir() + "/log/";
                                 File dir = new File(logPath);
                                 dir.mkdirs();
                                 logFilePath = GlobalContext.context.getCacheDir() + "/log/current.log";
                      }

                      try {
                                 File f = new File(logFilePath);
                                 if (f != null && f.exists() && f.length() > 1048576) {
                                              Log.d("FileLog", String.format("Archiving too big log file (length %d)", f.length()));
                                              File archiveFile = new File(GlobalContext.context.getCacheDir() + "/log/current.0.log");
                                              // The old archive is deleted first so the rename has
                                              // a free target; only one archive is kept.
                                              archiveFile.delete();
                                              f.renameTo(archiveFile);
                                 }
                      } catch (Exception e) {
                                 e.printStackTrace();
                      }

                      try (BufferedWriter bw = new BufferedWriter(new FileWriter(logFilePath, true))) {
                                 long now = System.currentTimeMillis();
                                 // The pattern ends in a dot so the milliseconds can follow it.
                                 CharSequence timestr = DateFormat.format("yyyy-MM-dd kk:mm:ss.", now);
                                 bw.append(timestr.toString());
                                 // Pads milliseconds to three digits; for example, now % 1000 = 45
                                 // is written as "045 ".
                                 bw.append(String.format("%03d ", now % 1000));
                                 bw.append(msg);
                                 bw.newLine();
                      } catch (IOException e) {
                                 e.printStackTrace();
                      }
           }

           /**
            * Appends src to the end of dest in 1 KiB chunks. A missing or unreadable src is logged
            * and leaves dest with whatever was written before the failure. Errors on close are
            * ignored.
            */
           private static void copyFile(String src, String dest) {

                      InputStream is = null;
                      OutputStream os = null;

                      try {
                                 is = new FileInputStream(src);
                                 // Append mode lets Copy stack the header, the archive and the
                                 // current log in one file.
                                 os = new FileOutputStream(dest, true);

                                 byte[] buffer = new byte[1024];
                                 int length;

                                 while ((length = is.read(buffer)) != -1) {
                                              os.write(buffer, 0, length);
                                 }
                      } catch (Exception e) {
                                 Log.e("FileLog", "copyFile exception: " + e.toString());
                      } finally {
                                 if (is != null) {
                                              try {
                                                         is.close();
                                              } catch (Exception e) {
                                              }
                                 }
                                 if (os != null) {
                                              try {
                                                         os.flush();
                                              } catch (Exception e) {
                                              }
                                              try {
                                                         os.close();
                                              } catch (Exception e) {
                                              }
                                 }
                      }
           }

           /**
            * Prints only at LOG_DEBUG or LOG_TRACE, and does not take the lock.
            */
           public static void printStackTrace(Exception e) {
                      if (logLevel < LOG_DEBUG) {
                                 return;
                      }
                      e.printStackTrace();
           }

           /**
            * Returns 0 to max - 1; for example, max 6 calls randRange(0, 5) and gives 0 through 5.
            */
           public static int rand(int max) {
                      return randRange(0, max - 1);
           }

           /**
            * Both bounds are inclusive: Math.random() lies in [0, 1), so scaling by the span and
            * truncating gives 0 to max - min. For min 3 and max 5 the span is 3, and the result is
            * 3, 4 or 5.
            */
           public static int randRange(int min, int max) {
                      return (int) (Math.random() * (max - min + 1)) + min;
           }

}
