package com.gardazo.ksherpospay.log;

import android.content.Context;

import com.gardazo.ksherpospay.Application;
import com.gardazo.ksherpospay.network.NetworkAPI;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import okhttp3.Request;

/**
 * File log settings and the request logger. With file logging on, each line that Logger writes is
 * also appended to one file per day, "yyyy-MM-dd.log", in a folder of the app's files directory;
 * only the newest sMaxKeepLogDateCount day files are kept.
 */
public class LogUtil {

    private static String sFileLogDirName = "logs";
    private static boolean sUseFileLog = false;
    private static int sMaxKeepLogDateCount = 7;

    /**
     * Folder name under the app's (external, else internal) files directory.
     */
    public static void setFileLogDirName(String dirName) {
        sFileLogDirName = dirName;
    }

    /**
     * Switching file logging on also drops day files beyond the keep count.
     */
    public static void setUseFileLog(boolean useFileLog) {
        sUseFileLog = useFileLog;
        if (useFileLog) {
            deleteOldLogFiles();
        }
    }

    public static void setMaxKeepLogDateCount(int count) {
        sMaxKeepLogDateCount = count;
    }

    /**
     * Logs a request before it is sent: its URL, then the form fields as NetworkAPI.getBodyText
     * renders them ("" for a request without a form body).
     */
    public static void outPostNetWorkAPI(String tag, Request request) {
        Logger.d(tag, "POST " + request.url() + " " + NetworkAPI.getBodyText(request));
    }

    /**
     * Appends one "time tag: msg" line to today's file. Does nothing while file logging is off;
     * write errors are swallowed so logging never breaks the caller.
     */
    static synchronized void writeFile(String tag, String msg) {
        if (!sUseFileLog) {
            return;
        }
        File dir = getLogDir();
        if (dir == null) {
            return;
        }
        Date now = new Date();
        File file = new File(dir, new SimpleDateFormat("yyyy-MM-dd").format(now) + ".log");
        try {
            FileWriter writer = new FileWriter(file, true);
            writer.write(new SimpleDateFormat("HH:mm:ss.SSS").format(now) + " " + tag + ": " + msg + "\n");
            writer.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Null until the Application exists or when the folder cannot be made.
     */
    private static File getLogDir() {
        Context context = Application.getInstance();
        if (context == null) {
            return null;
        }
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File dir = new File(base, sFileLogDirName);
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return dir;
    }

    /**
     * Day files sort by name in date order, so everything before the newest
     * sMaxKeepLogDateCount names is deleted.
     */
    private static synchronized void deleteOldLogFiles() {
        File dir = getLogDir();
        if (dir == null) {
            return;
        }
        String[] names = dir.list();
        if (names == null || names.length <= sMaxKeepLogDateCount) {
            return;
        }
        Arrays.sort(names);
        for (int i = 0; i < names.length - sMaxKeepLogDateCount; i++) {
            new File(dir, names[i]).delete();
        }
    }
}
