package com.alnolia.mediaserver.download;

import com.alnolia.mediaserver.download.TaskInfo;

interface ITaskManager {
    int createTask(String url, String fileName, boolean autoStart);
    int startTask(long id);
    void stopTask(long id);
    void destroyTask(long id, boolean bDeleteFile);
    void addServerResource(long id, String serverUrl);
    TaskInfo getTaskInfoById(long id);
    TaskInfo getTaskInfoByUrl(String url);
    TaskInfo[] getTasks();
    long getTaskIdByUrl(String url);
}
