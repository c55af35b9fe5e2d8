/*
 * Starts and stops a native download engine from Java. start loads the native libraries, prepares
 * a home directory under the app's files directory (moving an older directory into place if one is
 * found) and passes its path to native init. Static flags shared by the synchronized methods make
 * start return at once after a successful start, and stop clears that flag so a later start runs
 * init again. With auto path on, downloads are pointed at the app's external downloads directory
 * and saved tasks there are loaded.
 */
package com.alnolia.mediaserver.downloadengine;

import android.content.Context;
import android.os.Environment;

import com.alnolia.logging.Logger;

import java.io.File;

public final class DownloadEngine
{
    private static final Logger LOG = Logger.getLogger(DownloadEngine.class);

    /**
     * Network types are bit flags: carrier bits sit low and bearer bits higher, so a combined type
     * is an OR, e.g. NT_CMWAP is 0x01 | 0x10000 = 0x10001.
     */
    public static final int NT_UNKNOWN = 0x00;
    public static final int NT_CHINA_MOBILE = 0x01;
    public static final int NT_CHINA_UNICOM = 0x02;
    public static final int NT_CHINA_TELECOM = 0x04;
    public static final int NT_OTHER = 0x8000;
    public static final int NT_GPRS_WAP = 0x10000;
    public static final int NT_GPRS_NET = 0x20000;
    public static final int NT_3G = 0x40000;
    public static final int NT_WLAN = 0x80000;
    public static final int NT_CMWAP = NT_CHINA_MOBILE | NT_GPRS_WAP;
    public static final int NT_CMNET = NT_CHINA_MOBILE | NT_GPRS_NET;
    public static final int NT_CUIWAP = NT_CHINA_UNICOM | NT_GPRS_WAP;
    public static final int NT_CUINET = NT_CHINA_UNICOM | NT_GPRS_NET;
    public static final int NT_BAOYUE = 0x100000;
    /**
     * For example 0x02 | 0x40000 | 0x100000 = 0x140002.
     */
    public static final int NT_BAOYUE_3G_UNICOM = NT_CHINA_UNICOM | NT_3G | NT_BAOYUE;

    private static final String HOME = "etm";
    private static final String OLD_HOME = "Thunder";
    private static final String DOWNLOAD = "downloads";

    /**
     * stop does not reset this, so the libraries are loaded at most once per process even across
     * restarts.
     */
    private static boolean sLibrariesLoaded = false;
    private static boolean sStarted = false;
    private static boolean sAutoPath = false;

    public synchronized static int start(Context context, String libPath, boolean autoPath)
    {
        if (sStarted) {
            return 0;
        }
        // rc stays -1 if the home directory cannot be made, so the caller sees failure and init is
        // never called.
        int rc = -1;
        loadLibraries(libPath);

        File xmpPath = context.getFilesDir();
        xmpPath.mkdirs();
        File homePath = new File(xmpPath.getPath() + File.separator + HOME);
        if (!homePath.exists()) { // migrate data from the old home directory
            // The old home sits beside the files directory, in its parent; a failed rename is only
            // logged and start goes on with a fresh home.
            File oldHomePath = new File(
                    xmpPath.getParent() + File.separator + OLD_HOME);
            if (oldHomePath.exists()) {
                if (oldHomePath.renameTo(homePath)) {
                    LOG.info("upgrade success.");
                } else {
                    LOG.info("upgrade failed.");
                }
            }
        }
        // mkdirs returns false when the directory already exists, so isDirectory covers that case.
        if (homePath.mkdirs() || homePath.isDirectory())
        {
            rc = init(homePath.getAbsolutePath());
            if (rc == 0)
            {
                sStarted = true;
                // Recorded only after init succeeds; loadDataFromExternalStorage reads it.
                sAutoPath = autoPath;
                if (autoPath && Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    loadDataFromExternalStorage(context);
                }
            }
        }
        return rc;
    }

    public synchronized static void stop()
    {
        // The flag is cleared before fini, so a concurrent start waits on the lock and then runs
        // init again.
        sStarted = false;
        fini();
    }

    public synchronized static void loadDataFromExternalStorage(Context context) {
        // The assert is checked only when assertions are enabled; otherwise this runs even before
        // start.
        assert (sStarted);
        if (sAutoPath) {
            // getExternalFilesDir returns null when shared storage is not available.
            File extPath = context.getExternalFilesDir(DOWNLOAD);
            if (extPath != null) {
                if (extPath.mkdirs() || extPath.isDirectory()) {
                    // The download path is set before tasks are loaded from the same directory.
                    setDownloadPath(extPath.getAbsolutePath());
                    loadTasks(extPath.getAbsolutePath());
                }
            } else {
                LOG.warn("invalid external files dir.");
            }
        }
    }

    public static native int setDownloadPath(String downloadPath);
    public static native int setNetworkType(int networkType);
    public static native String getPeerID();

    private static void loadLibraries(String libPath)
    {
        if (!sLibrariesLoaded)
        {
            // An explicit path is loaded as a file, otherwise the library is found by name; the
            // JNI library is loaded second in both cases.
            if (libPath != null) {
                LOG.info("load download engine library from {}.", libPath);
                System.load(libPath);
            } else {
                System.loadLibrary("downloadengine");
            }
            System.loadLibrary("mediaserver_jni");
            sLibrariesLoaded = true;
        }
    }

    private static native int loadTasks(String downloadPath);
    private static native int init(String dataPath);
    private static native void fini();
}
