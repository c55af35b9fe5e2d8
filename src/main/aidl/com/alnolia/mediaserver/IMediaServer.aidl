package com.alnolia.mediaserver;

import com.alnolia.mediaserver.download.ITaskManager;

interface IMediaServer {
    ITaskManager getTaskManager();
    int getHttpListenPort();
}
