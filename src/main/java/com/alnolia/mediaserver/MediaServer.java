/*
 * Runs as an Android bound service that starts the download engine, sets up the native HTTP media
 * server on port 8080 with external storage as its root, and runs the native server loop on a
 * separate thread. Clients that bind get an IMediaServer binder. It exposes one TaskManager and
 * the port the native server reports it listens on. onDestroy undoes the steps of onCreate in
 * reverse order.
 */
package com.alnolia.mediaserver;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;

import com.alnolia.mediaserver.download.ITaskManager;
import com.alnolia.mediaserver.download.TaskManager;
import com.alnolia.mediaserver.downloadengine.DownloadEngine;

public class MediaServer extends Service {

    public MediaServer() {

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The engine loads the native libraries, this service's own among them.
        DownloadEngine.start(this, null, true);
        init(PORT, Environment.getExternalStorageDirectory().getPath());
        // ACTION_MEDIA_MOUNTED broadcasts carry a file: data URI, so without this data scheme the
        // filter would match none of them.
        IntentFilter mediaMountedFilter = new IntentFilter();
        mediaMountedFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        mediaMountedFilter.addDataScheme("file");
        registerReceiver(mMediaMountedReceiver, mediaMountedFilter);
        // The native loop runs on its own thread so that onCreate returns instead of blocking the
        // main thread.
        new Thread(sServerLoop).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reverse of onCreate: stop taking mount broadcasts, shut down the native server, then
        // stop the engine that loaded the libraries.
        unregisterReceiver(mMediaMountedReceiver);
        fini();
        DownloadEngine.stop();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not recreate the service on its own after killing it, so it runs only
        // while it is started or bound.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private static native int init(int port, String rootFolder);
    private static native void fini();
    private static native void run();
    private static native int getHttpListenPort();

    private static final int PORT = 8080;
    private static final Runnable sServerLoop = new Runnable() {

        @Override
        public void run() {
            MediaServer.run();
        }
    };

    private final IMediaServer.Stub mBinder = new IMediaServer.Stub() {

        @Override
        public ITaskManager getTaskManager() throws RemoteException {
            return mTaskManager;
        }

        @Override
        public int getHttpListenPort() throws RemoteException {
            return MediaServer.getHttpListenPort();
        }
        
        // One TaskManager for each service instance, shared by every client bound to it.
        private ITaskManager mTaskManager = new TaskManager();
    };
    
    private final BroadcastReceiver mMediaMountedReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads the engine's data each time external storage is mounted again.
            DownloadEngine.loadDataFromExternalStorage(context);
        }
    };
}
