/*
 * Implements the binder task interface on top of native download calls and keeps a cache of the
 * native task list. Reads go through updateTasks, which fetches and parses the JSON list at most
 * once per UPDATE_INTERVAL and indexes it by id and by URL. Calls that change tasks clear the
 * cache through forceUpdate, so the next read fetches again. createTask also checks that external
 * storage is mounted and builds the saved file name from the URL's extension.
 */
package com.alnolia.mediaserver.download;

import android.net.Uri;
import android.os.Environment;
import android.os.RemoteException;

import com.alnolia.logging.Logger;

import java.util.HashMap;
import java.util.Map;

public class TaskManager extends ITaskManager.Stub {

    /**
     * Cache lifetime in milliseconds.
     */
    private static final long UPDATE_INTERVAL = 1000;
    private static final Logger LOG = Logger.getLogger(TaskManager.class);
    private static final String DOWNLOAD = "TDDOWNLOAD/DOWNLOAD";

    public TaskManager() {
        LOG.debug("construction.");
        mTasks = null;
        mIdTaskMap = new HashMap<Long, TaskInfo>();
        mUrlTaskMap = new HashMap<String, TaskInfo>();
        // -1 makes the first read fetch, since the current time minus -1 exceeds the interval.
        mLastUpdateTime = -1;
    }

    @Override
    public int createTask(String url, String fileName, boolean autoStart) throws RemoteException {
        LOG.info("create task. url={} name={} start={}", new Object[]{url, fileName, autoStart});
        int error = -1;
        String status = Environment.getExternalStorageState();
        if(status.equals(Environment.MEDIA_MOUNTED)) {
            error = native_createTask(
                    url,
                    new StringBuilder(String.valueOf(fileName)).append(".").append(getExtension(url)).toString(),
                    autoStart);
            if (error == TaskInfo.ErrorCode.SUCCESS) {
                forceUpdate();
            }
            else {
                LOG.warn("create task failed. err={}", error);
            }
        } else {
            error = TaskInfo.ErrorCode.NO_SDCARD;
            LOG.warn("external storage have not mounted. state={}",
                     Environment.getExternalStorageState());
        }

        return error;
    }

    @Override
    public int startTask(long id) throws RemoteException {
        int err = native_startTask(id);
        if (err == TaskInfo.ErrorCode.SUCCESS) {
            forceUpdate();
        }
        return err;
    }

    @Override
    public void stopTask(long id) throws RemoteException {
        native_stopTask(id);
        // The cache is cleared here without any result to check, since the native call returns
        // none.
        forceUpdate();
    }

    @Override
    public void destroyTask(long id, boolean bDeleteFile)
            throws RemoteException {
        native_destroyTask(id, bDeleteFile);
        forceUpdate();
    }

    @Override
    public void addServerResource(long id, String serverUrl)
            throws RemoteException {
        native_addServerResource(id, serverUrl);
    }

    /**
     * The read methods are synchronized, so forceUpdate, which is also synchronized, cannot clear
     * the maps while a reader rebuilds or uses them.
     */
    @Override
    public synchronized TaskInfo getTaskInfoById(long id) throws RemoteException {
        updateTasks();
        return mIdTaskMap.get(id);
    }

    @Override
    public synchronized TaskInfo getTaskInfoByUrl(String url) throws RemoteException {
        updateTasks();
        return mUrlTaskMap.get(url);
    }

    @Override
    public synchronized TaskInfo[] getTasks() throws RemoteException {
        updateTasks();
        return mTasks;
    }

    @Override
    public synchronized long getTaskIdByUrl(String url) throws RemoteException {
        updateTasks();
        // Calls updateTasks again through the reentrant lock; within the interval that second call
        // returns at once.
        TaskInfo taskInfo = getTaskInfoByUrl(url);
        return (taskInfo != null ? taskInfo.id : TaskInfo.INVALID_TASK_ID);
    }

    private synchronized void forceUpdate() {
        mTasks = null;
        mIdTaskMap.clear();
        mUrlTaskMap.clear();
        mLastUpdateTime = -1;
    }

    /**
     * Callers must hold this object's lock, as every synchronized reader here does. Example: after
     * an update at 5000 ms, a call at 5600 ms keeps the cache and a call at 6000 ms fetches again.
     */
    private void updateTasks() {
        long now = System.currentTimeMillis();
        if ((now - mLastUpdateTime) < UPDATE_INTERVAL) {
            return;
        }

        // Cleared first, so a null or unparsable list from native leaves an empty cache with
        // mLastUpdateTime -1, and the next call retries.
        forceUpdate();

        String json = native_getTasks();
        if (json == null) {
            return;
        }

        mTasks = TaskInfo.newArray(json);
        if (mTasks == null) {
            return;
        }
        // If ids or URLs repeat, the later entry in the list wins.
        for (TaskInfo t : mTasks)
        {
        	mIdTaskMap.put(t.id, t);
        	mUrlTaskMap.put(t.url, t);
        }
        mLastUpdateTime = now;
    }

    private String getExtension(String url) {
        String extension = "";
        // getLastPathSegment can return null, for example for a URL with no path, which gives an
        // empty extension.
        String path = Uri.parse(url).getLastPathSegment();
        // Only the last path segment is searched, so the query and a dot in a directory, as in
        // "/v1.2/file", are ignored.
        int index = path == null ? -1 : path.lastIndexOf(".");
        if ( index != -1) {
            extension = path.substring(index + 1);
        }

        return extension;
    }

    private native int native_createTask(String url, String fileName, boolean autoStart);
    private native int native_startTask(long id);
    private native void native_stopTask(long id);
    private native void native_destroyTask(long id, boolean bDeleteFile);
    private native void native_addServerResource(long id, String serverUrl);
    private native String native_getTasks();

    private TaskInfo[] mTasks;
    private long mLastUpdateTime;
    private Map<Long, TaskInfo> mIdTaskMap;
    private Map<String, TaskInfo> mUrlTaskMap;
}
