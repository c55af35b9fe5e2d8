/*
 * Keeps a process-wide binding to MediaServer and turns its binder into plain calls and playback
 * URIs. init creates the single instance, and its constructor binds with BIND_AUTO_CREATE. Until
 * onServiceConnected fires, mMediaServer is null, so getTaskManager returns null and
 * getHttpListenPort returns 0. Registered listeners are told of each connect and disconnect. fini
 * unbinds, and getPlayURI builds loopback HTTP URLs from the port the server reports.
 */
package com.alnolia.mediaserver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

import com.alnolia.logging.Logger;
import com.alnolia.mediaserver.download.ITaskManager;
import com.alnolia.mediaserver.download.TaskInfo;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;

public class MediaServerProxy {

    public interface MediaServiceListener {

        public void onServiceConntected();

        public void onServiceDisconntected();
    }

    /**
     * Call once before instance(). Binding only starts here, so the service is not usable right
     * after this returns.
     */
    public static void init(Context context) {
        assert(sInstance == null);
        LOG.info("init.");
        sInstance = new MediaServerProxy(context);
    }

    public static void fini() {
        if (sInstance != null) {
            LOG.info("fini.");
            sInstance.close();
        }
    }

    /**
     * Returns null before init.
     */
    public static MediaServerProxy instance() {
        return sInstance;
    }

    public MediaServerProxy(Context context) {
        mContext = context;
        mListeners = new HashSet<MediaServiceListener>();

        Intent mediaServerIntent = new Intent(mContext, MediaServer.class);
        mContext.bindService(mediaServerIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void registerListener(MediaServiceListener l) {
        assert (!mListeners.contains(l));
        mListeners.add(l);
    }

    public void unregisterListener(MediaServiceListener l) {
        assert (mListeners.contains(l));
        mListeners.remove(l);
    }

    /**
     * Null while unbound or when the remote call fails, so callers must check.
     */
    public ITaskManager getTaskManager() {
        ITaskManager taskManager = null;
        if (mMediaServer != null) {
            try {
                taskManager = mMediaServer.getTaskManager();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return taskManager;
    }

    public int getHttpListenPort() {
        int port = 0;
        if (mMediaServer != null) {
            try {
                port = mMediaServer.getHttpListenPort();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return port;
    }

    public Uri getPlayURI(String path) {
        Uri uri = null;
        int port = getHttpListenPort();
        if (0 != port) {
            if (!path.startsWith("/")) {
                path = String.format(Locale.US, "/%s", path);
            }
            uri = Uri.parse(String.format(Locale.US, "http://127.0.0.1:%d%s", port, path));
        }

        return uri;
    }

    public Uri getPlayURI(File file) {
        // Encodes each segment but keeps the slashes, so "/sdcard/My Movie.mp4" becomes
        // "/sdcard/My%20Movie.mp4".
        return getPlayURI(Uri.encode(file.getAbsolutePath(), "/"));
    }

    public Uri getPlayURI(TaskInfo taskInfo) {
        // Task files are served under /.movies/<id>/<name>, so id 7 and "My Clip.mp4" give
        // "/.movies/7/My%20Clip.mp4".
        return getPlayURI(String.format("/.movies/%d/%s",
                taskInfo.id,
                Uri.encode(taskInfo.fileName)));
    }

    public String getVirtualPath(TaskInfo taskInfo) {
        // Same layout as getPlayURI(TaskInfo), but the file name is left unencoded, which gives a
        // server path rather than a URI.
        StringBuilder path = new StringBuilder();
        path.append("/.movies")
            .append("/")
            .append(taskInfo.id)
            .append("/")
            .append(taskInfo.fileName);
        return path.toString();
    }

    private void close() {
        assert (mListeners.isEmpty());
        LOG.info("close.");
        // Cleared before unbinding so that later getters return null or 0. Unbinding does not fire
        // onServiceDisconnected, so listeners are not called here.
        mMediaServer = null;
        mContext.unbindService(mServiceConnection);
    }

    private static final Logger LOG = Logger.getLogger(MediaServerProxy.class);
    private static MediaServerProxy sInstance;

    private IMediaServer mMediaServer;
    private HashSet<MediaServiceListener> mListeners;
    private Context mContext;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LOG.info("service disconnected.");
            mMediaServer = null;
            for (MediaServiceListener l : mListeners) {
                l.onServiceDisconntected();
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LOG.info("service connected.");
            mMediaServer = IMediaServer.Stub.asInterface(service);
            // A listener registered after the connection is made gets no onServiceConntected call
            // for that connection.
            for (MediaServiceListener l : mListeners) {
                l.onServiceConntected();
            }
        }
    };
}
