/*
 * Keeps a single process-wide file logger that is set up by init, fed through the static info and
 * error methods, and closed by shutdown. Lines are appended to homePath/log/terminal.log and
 * flushed one by one. On opening, a file larger than 10 MB is deleted, and every 200th write
 * checks again, deleting and reopening the file once it exceeds 1 MB. info also echoes the message
 * to the Android log, and error prints the trace to standard error.
 */
package com.dranevex.boardat.phone;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger
{
    private static Logger instance = null;
    private String homePath = "";
    private String logPath = "";
    private PrintWriter writer = null;
    private long writeCount = 0;
    private Object lock = new Object();
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);

    /**
     * Returns false both when homePath is null and when a logger already exists; a second call
     * keeps the first instance. The constructor catches its own IOException, so a file that cannot
     * be opened still yields true, and later writes are dropped because writer is null.
     */
    public static boolean init(String homePath) {
        boolean successful = false;
        if (instance == null) {
            try {
                instance = new Logger(homePath);
                successful = true;
            }
            catch (Exception e) {
                instance = null;
            }
        }
        return successful;
    }

    /**
     * Calls made before init or after shutdown are ignored.
     */
    public static void info(String tag, String message) {
        if (instance != null) {
            instance.log(tag, message);
        }
    }

    public static void error(String tag, Throwable t) {
        if (instance != null) {
            instance.logException(tag, t);
        }
    }

    public static void shutdown() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    private Logger(String homePath) throws Exception {
        if (homePath == null) {
            throw new Exception("home path is null.");
        }

        this.homePath = homePath;
        this.logPath = this.homePath + "/log/terminal.log";

        try {
            File logFile = new File(logPath);
            if (!logFile.exists()) {
                // For a missing file, the log directory is created before the file is opened for
                // appending.
                logFile.getParentFile().mkdirs();
            }
            else if (logFile.length() > 10 * 1024 * 1024) {
                logFile.delete();
            }

            writer = new PrintWriter(new FileWriter(logPath, true), true);
        }
        catch (IOException e) {
            e.printStackTrace();
            writer = null;
        }
    }

    public void close() {
        if (writer != null) {
            writer.close();
        }
    }

    private void rotateIfNeeded() {
        writeCount++;
        // The check runs at writes 200, 400, and so on. For example, a 1.5 MB file at write 400 is
        // deleted and reopened empty, so earlier lines are lost with no backup kept.
        if (writeCount % 200 == 0) {
            File logFile = new File(logPath);
            if (logFile.exists()) {
                if (logFile.length() > 1024 * 1024) {
                    if (writer != null) {
                        writer.close();
                    }

                    logFile.delete();

                    try {
                        writer = new PrintWriter(new FileWriter(logPath, true), true);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        writer = null;
                    }
                }
            }
        }
    }

    public void log(String tag, String message) {
        // The lock guards both the writer swap and the write. SimpleDateFormat is not thread-safe,
        // and it is only used while this lock is held.
        synchronized (lock) {
            rotateIfNeeded();
            if (writer != null) {
                // Only the message goes to the file; the tag reaches only the Android log.
                writer.println("[" + dateFormat.format(new Date()) +  "] " + message);
                writer.flush();
            }
        }

        // Runs outside the lock. The "" + concatenation turns a null tag or message into "null".
        Log.i("" + tag, "" + message);
    }

    public void logException(String tag, Throwable t) {
        t.printStackTrace();

        synchronized (lock) {
            rotateIfNeeded();
            if (writer != null) {
                writer.println("[" + dateFormat.format(new Date()) +  "] ---------------- exeception log ----------------");
                t.printStackTrace(writer);

                Throwable cause = t.getCause();
                // After the main trace, each cause in the chain is printed in turn.
                while (cause != null) {
                    cause.printStackTrace(writer);
                    cause = cause.getCause();
                }

                writer.println();
                writer.flush();
            }
        }
    }
}
