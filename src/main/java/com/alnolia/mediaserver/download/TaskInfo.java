/*
 * Holds a snapshot of one download task's state. It is built either from the native task list JSON
 * or from a Parcel when it crosses the binder. newArray turns the whole JSON array into TaskInfo
 * objects, each through the JSONObject constructor. writeToParcel and CREATOR carry the same ten
 * fields in one fixed order. TaskState and ErrorCode hold the int codes used in state, failedCode
 * and the task manager's return values.
 */
package com.alnolia.mediaserver.download;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskInfo implements Parcelable {

    /**
     * Returned by TaskManager.getTaskIdByUrl when no task has the given URL.
     */
    public static long INVALID_TASK_ID = 0L;

    public static TaskInfo[] newArray(String json) {
        // Any JSONException drops the whole result to null rather than returning a partial array.
        // A non-numeric id or size throws NumberFormatException, which is not caught here.
        TaskInfo[] taskInfo = null;
        try {
            JSONArray taskInfoJsonArray = new JSONArray(json);
            taskInfo = new TaskInfo[taskInfoJsonArray.length()];
            for(int i = 0; i < taskInfoJsonArray.length(); i++)
            {
                taskInfo[i] = new TaskInfo(taskInfoJsonArray.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            taskInfo = null;
        }

        return taskInfo;
    }

    public class TaskState {
        public static final int WAITING = 0;
        public static final int RUNNING = 1;
        public static final int PAUSED = 2;
        public static final int SUCCESS = 3;
        public static final int FAILED = 4;
        public static final int DELETED = 5;
        public static final int OVERDUE = 6;
    }

    public class ErrorCode {
        public static final int SUCCESS = 0;
        public static final int NO_SDCARD = 1;
        public static final int INVALID_PATH = 2;
        public static final int TASK_ALREADY_EXIST = 3;
        public static final int SPACE_NOT_ENOUGH = 4;
    }

    /**
     * The argument order matches the write order in writeToParcel, which CREATOR relies on.
     */
    public TaskInfo(long id, int state, String url,
            String name, String fileName, String filePath, long fileSize,
            long downloadedSize, int downloadRate, int failedCode) {
        super();
        this.id = id;
        this.state = state;
        this.url = url;
        this.name = name;
        this.fileName = fileName;
        this.filePath = filePath;
        this.fileSize = fileSize;
        this.downloadedSize = downloadedSize;
        this.downloadRate = downloadRate;
        this.failedCode = failedCode;
    }

    public TaskInfo(String json) throws JSONException {
        this(new JSONObject(json));
    }

    public TaskInfo(JSONObject json) throws JSONException {

        // Ids and sizes are read as strings and then parsed with Long.parseLong.
        id = Long.parseLong(json.getString("id"));
        state = json.getInt("state");
        url = json.getString("url");
        // filePath is not read from the JSON, so it stays null.
        fileName = json.getString("fileName");
        int index = fileName.lastIndexOf(".");
        // index > 0 keeps a name that starts with a dot whole: "clip.mp4" gives the name "clip",
        // while ".hidden" and "clip" stay as they are.
        if (index > 0) {
            name = fileName.substring(0, index);
        }else {
            name = fileName;
        }
        fileSize = Long.parseLong(json.getString("fileSize"));
        downloadedSize = Long.parseLong(json.getString("downloadedSize"));
        downloadRate = json.getInt("downloadRate");
        failedCode = json.getInt("failedCode");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the reads in CREATOR.createFromParcel exactly, or values
        // land in the wrong fields.
        dest.writeLong(id);
        dest.writeInt(state);
        dest.writeString(url);
        dest.writeString(name);
        dest.writeString(fileName);
        dest.writeString(filePath);
        dest.writeLong(fileSize);
        dest.writeLong(downloadedSize);
        dest.writeInt(downloadRate);
        dest.writeInt(failedCode);
    }

    public static final Parcelable.Creator<TaskInfo> CREATOR = new Creator<TaskInfo>() {

        @Override
        public TaskInfo[] newArray(int size) {
            return new TaskInfo[size];
        }

        @Override
        public TaskInfo createFromParcel(Parcel source) {
            return new TaskInfo(source.readLong(),
                    source.readInt(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readLong(),
                    source.readLong(),
                    source.readInt(),
                    source.readInt());
        }
    };

    public long id;
    public int state;
    public String url;
    public String name;
    public String fileName;
    public String filePath;
    public long fileSize;
    public long downloadedSize;
    public int downloadRate;
    public int failedCode;
}
