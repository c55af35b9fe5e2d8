/*
 * Checks that TaskInfo parses a task from JSON and comes back unchanged from a Parcel. It also
 * checks that newArray parses a whole JSON array or returns nothing at all.
 */
package com.alnolia.mediaserver.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskInfoTest {

    /**
     * The id and the sizes are JSON strings that must parse to numbers. fileSize 5000000000 is
     * beyond int range, so it must be kept as a long.
     */
    private static final String TASK = "{\"id\":\"12\",\"state\":1,\"url\":\"http://host/a.mp4\","
            + "\"fileName\":\"movie.part1.mp4\",\"fileSize\":\"5000000000\","
            + "\"downloadedSize\":\"300\",\"downloadRate\":7,\"failedCode\":0}";

    @Test
    public void crossesTheBinderUnchanged() throws Exception {
        Parcel parcel = Parcel.obtain();
        new TaskInfo(TASK).writeToParcel(parcel, 0);
        // The position is rewound to 0 so that createFromParcel reads from the start rather than
        // from where writing ended.
        parcel.setDataPosition(0);
        TaskInfo task = TaskInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(12, task.id);
        assertEquals(TaskInfo.TaskState.RUNNING, task.state);
        assertEquals("http://host/a.mp4", task.url);
        // The name drops only the last extension, so movie.part1.mp4 gives movie.part1.
        assertEquals("movie.part1", task.name);
        assertEquals("movie.part1.mp4", task.fileName);
        assertNull(task.filePath);
        assertEquals(5000000000L, task.fileSize);
        assertEquals(300, task.downloadedSize);
        assertEquals(7, task.downloadRate);
        assertEquals(0, task.failedCode);
    }

    @Test
    public void newArrayIsNullWhenOneElementFails() {
        assertEquals(1, TaskInfo.newArray("[" + TASK + "]").length);
        // The second element lacks the other fields, and the whole result becomes null rather than
        // a shorter array.
        assertNull(TaskInfo.newArray("[" + TASK + ",{\"id\":\"13\"}]"));
    }
}
