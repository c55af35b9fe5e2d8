package com.alnolia.mediaserver.download;

parcelable TaskInfo;
