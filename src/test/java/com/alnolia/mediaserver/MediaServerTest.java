/*
 * Drives the MediaServer service end to end from a client's side. Each test starts the service
 * under Robolectric, registers its binder for binding and creates a MediaServerProxy. It then
 * idles the main looper so the connection arrives. The test then talks to the real HTTP server
 * over loopback and to the download task manager behind the proxy. Test files are written under
 * the emulated external storage root. The get and await helpers check HTTP status codes and poll
 * task states. Tests may stop the service mid-run to check restarts, and tearDown destroys
 * whatever is still running.
 */
package com.alnolia.mediaserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.alnolia.mediaserver.download.ITaskManager;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.mediaserver.downloadengine.DownloadEngine;
import com.alnolia.mediaserver.member.MemberManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Does the device's part (mounted storage, the service's binding) and then uses MediaServerProxy
 * as a client app would.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaServerTest {

    private Application mApp;
    private File mRoot;
    /**
     * This is null whenever no service is running. stopService relies on that, so tearDown after
     * an explicit stop does nothing.
     */
    private ServiceController<MediaServer> mService;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // storedFile writes under this root. Files outside it are expected to answer 404.
        mRoot = Environment.getExternalStorageDirectory();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        stopService();
    }

    @Test
    public void proxyConnectsAndServiceStops() throws Exception {
        final List<String> events = new ArrayList<String>();
        startService();
        MediaServerProxy proxy = new MediaServerProxy(mApp);
        proxy.registerListener(new MediaServerProxy.MediaServiceListener() {

            @Override
            public void onServiceConntected() {
                events.add("connected");
            }

            @Override
            public void onServiceDisconntected() {
                events.add("disconnected");
            }
        });
        // Until the looper runs, the connection hasn't been delivered, so the proxy has no task
        // manager and reports port 0.
        assertNull(proxy.getTaskManager());
        assertEquals(0, proxy.getHttpListenPort());

        idle();
        // The port is read while the service runs, so the socket check after stopping has a port
        // to try.
        int port = proxy.getHttpListenPort();
        assertEquals(Arrays.asList("connected"), events);
        assertTrue(proxy.getTaskManager() != null);
        get(proxy.getPlayURI("/missing"), null, 404);

        // Destroying the service must close its listening socket. A ConnectException on the new
        // Socket is the passing case.
        stopService();
        try {
            new Socket("127.0.0.1", port).close();
            fail("port " + port + " still answers");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void servesStoredFiles() throws Exception {
        MediaServerProxy proxy = connect();
        File file = storedFile("my clip.mp4", 5000);
        byte[] content = Files.readAllBytes(file.toPath());

        assertArrayEquals(content, get(proxy.getPlayURI(file), null, 200));
        // A Range of bytes=10-19 is inclusive at both ends: ten bytes with status 206. The next
        // request, bytes=5000-, starts one past the last index 4999 of the 5000-byte file, so it
        // expects 416.
        assertArrayEquals(Arrays.copyOfRange(content, 10, 20),
                get(proxy.getPlayURI(file), "bytes=10-19", 206));
        get(proxy.getPlayURI(file), "bytes=5000-", 416);
        // A readable file in the app's files dir is still outside the storage root, so it gets
        // 404, as a missing file does.
        File outside = new File(mApp.getFilesDir(), "outside.mp4");
        Files.write(outside.toPath(), content);
        get(proxy.getPlayURI(outside), null, 404);
        get(proxy.getPlayURI(new File(mRoot, "missing.mp4")), null, 404);
    }

    @Test
    public void downloadsTasks() throws Exception {
        MediaServerProxy proxy = connect();
        ITaskManager tasks = proxy.getTaskManager();
        // The dot in v1.2 is used later to check that a directory's dot is not taken as the file's
        // extension.
        File source = storedFile("v1.2/source.mp4", 200000);
        String url = proxy.getPlayURI(source).toString();

        // Mounted state is checked when createTask is called. Toggling it around the call gives
        // NO_SDCARD and then SUCCESS.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(TaskInfo.ErrorCode.NO_SDCARD, tasks.createTask(url, "copy", true));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(TaskInfo.ErrorCode.SUCCESS, tasks.createTask(url, "copy", true));

        long id = tasks.getTaskIdByUrl(url);
        assertEquals(1, tasks.getTasks().length);
        // The given name copy takes the extension of the URL's file, giving copy.mp4.
        assertEquals("copy.mp4", tasks.getTaskInfoByUrl(url).fileName);
        TaskInfo task = await(tasks, id, TaskInfo.TaskState.SUCCESS);
        assertEquals(200000, task.fileSize);
        assertEquals(200000, task.downloadedSize);
        // Fetching the finished task through the proxy and comparing it with the source shows the
        // transfer was byte-exact.
        assertArrayEquals(Files.readAllBytes(source.toPath()),
                get(proxy.getPlayURI(task), null, 200));

        // A second task for the same URL is refused whatever name is passed.
        assertEquals(TaskInfo.ErrorCode.TASK_ALREADY_EXIST, tasks.createTask(url, "other", false));
        assertEquals(TaskInfo.INVALID_TASK_ID, tasks.getTaskIdByUrl(url + ".unknown"));
        // A dot in a directory is no extension.
        assertEquals(TaskInfo.ErrorCode.SUCCESS,
                tasks.createTask(proxy.getPlayURI("/v1.2/clip").toString(), "clip", false));

        File file = new File(downloadDir(), "copy.mp4");
        assertTrue(file.exists());
        // With true, the downloaded file is deleted along with the task record.
        tasks.destroyTask(id, true);
        assertNull(tasks.getTaskInfoById(id));
        assertFalse(file.exists());
    }

    @Test
    public void controlsTasks() throws Exception {
        MediaServerProxy proxy = connect();
        ITaskManager tasks = proxy.getTaskManager();
        File source = storedFile("source.mp4", 100000);
        byte[] content = Files.readAllBytes(source.toPath());
        String url = proxy.getPlayURI(source).toString();

        assertEquals(TaskInfo.ErrorCode.SUCCESS, tasks.createTask(url, "paused", false));
        long id = tasks.getTaskIdByUrl(url);
        // Pausing straight after creation lets the half file be written before the transfer
        // starts. startTask then returns 0 and the task completes to the full 100000 bytes.
        tasks.stopTask(id);
        assertEquals(TaskInfo.TaskState.PAUSED, tasks.getTaskInfoById(id).state);
        // Half the file is already there, so the transfer resumes past it.
        Files.write(new File(downloadDir(), "paused.mp4").toPath(),
                Arrays.copyOfRange(content, 0, 50000));
        assertEquals(0, tasks.startTask(id));
        TaskInfo task = await(tasks, id, TaskInfo.TaskState.SUCCESS);
        assertArrayEquals(content, get(proxy.getPlayURI(task), null, 200));

        String missing = proxy.getPlayURI("/missing.mp4").toString();
        assertEquals(TaskInfo.ErrorCode.SUCCESS, tasks.createTask(missing, "broken", true));
        id = tasks.getTaskIdByUrl(missing);
        // With nothing behind the URL, the server's 404 becomes the task's failedCode.
        assertEquals(404, await(tasks, id, TaskInfo.TaskState.FAILED).failedCode);
        // Adding the good URL as another source lets the failed task restart and finish from it.
        tasks.addServerResource(id, url);
        assertEquals(0, tasks.startTask(id));
        task = await(tasks, id, TaskInfo.TaskState.SUCCESS);
        assertArrayEquals(content, get(proxy.getPlayURI(task), null, 200));
    }

    @Test
    public void engineKeepsItsHomeAndTasks() throws Exception {
        MediaServerProxy proxy = connect();
        // The peer ID is captured to check that it survives a restart and the move of the engine's
        // home.
        String peerId = DownloadEngine.getPeerID();
        File source = storedFile("saved.mp4", 3000);
        String url = proxy.getPlayURI(source).toString();
        proxy.getTaskManager().createTask(url, "saved", true);
        await(proxy.getTaskManager(), proxy.getTaskManager().getTaskIdByUrl(url),
                TaskInfo.TaskState.SUCCESS);
        stopService();

        // An old install's home beside the files dir moves into files/etm.
        File home = new File(mApp.getFilesDir(), "etm");
        // renameTo succeeding shows files/etm existed after the first run. It is moved to Thunder
        // beside the files dir, so the next start must move it back.
        assertTrue(home.renameTo(new File(mApp.getFilesDir().getParentFile(), "Thunder")));
        proxy = connect();
        // The home is back in place, and the same peer ID and saved task show that the engine's
        // state came with it.
        assertTrue(home.isDirectory());
        assertEquals(peerId, DownloadEngine.getPeerID());
        TaskInfo[] saved = proxy.getTaskManager().getTasks();
        assertEquals(1, saved.length);
        assertArrayEquals(Files.readAllBytes(source.toPath()),
                get(proxy.getPlayURI(saved[0]), null, 200));
        stopService();

        // Started with storage unmounted, the engine lists no tasks. The mounted broadcast,
        // delivered when the looper idles, makes the saved task appear.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        proxy = connect();
        assertEquals(0, proxy.getTaskManager().getTasks().length);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mApp.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(mRoot)));
        idle();
        // Past TaskManager's one-second cache of the task list.
        Thread.sleep(1100);
        assertEquals(1, proxy.getTaskManager().getTasks().length);
    }

    @Test
    public void membersSignIn() throws Exception {
        final List<String> events = new ArrayList<String>();
        connect();
        MemberManager members = MemberManager.getInstance();
        members.setMemberListener(new MemberManager.MemberListener() {

            @Override
            public void onMemberLogin() {
                events.add("login");
            }

            @Override
            public void onMemberLoginFailed(int errorCode) {
                events.add("failed " + errorCode);
            }

            @Override
            public void onMemberKickOut() {
                events.add("kick out");
            }

            @Override
            public void onMemberNeedRelogin() {
                events.add("relogin");
            }
        });

        // Member info is readable as soon as login returns.
        members.login("name", "pw");
        JSONObject info = new JSONObject(members.getMemberInfo());
        assertEquals("name", info.getString("userName"));
        // An empty user name or an empty password each fails with its own code. Logging in by the
        // memberId from the info then succeeds, which gives the four listed events.
        members.login("", "pw");
        members.login("name", "");
        members.login(info.getLong("memberId"), "pw");
        assertEquals(Arrays.asList("login", "failed " + MemberManager.ERROR_INVALID_USERNAME,
                "failed " + MemberManager.ERROR_INVALID_PASSWORD, "login"), events);
        members.logout();
        // Logout clears the member info.
        assertNull(members.getMemberInfo());
    }

    /**
     * This must run before a MediaServerProxy is created, because the proxy's bind is answered
     * only through this intent-to-binder mapping.
     */
    private void startService() {
        mService = Robolectric.buildService(MediaServer.class).create();
        Intent intent = new Intent(mApp, MediaServer.class);
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(mApp, MediaServer.class), mService.get().onBind(intent));
    }

    /**
     * This does nothing when no service runs, so an explicit stop followed by tearDown destroys
     * the service only once.
     */
    private void stopService() {
        if (mService != null) {
            mService.destroy();
            mService = null;
        }
    }

    /**
     * Returns a proxy whose connection has already arrived, so getTaskManager and
     * getHttpListenPort are ready.
     */
    private MediaServerProxy connect() {
        startService();
        MediaServerProxy proxy = new MediaServerProxy(mApp);
        idle();
        return proxy;
    }

    /**
     * Runs every task queued on the main looper, where service connections and broadcasts are
     * delivered.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Finished downloads are found here under their fileName, as in copy.mp4.
     */
    private File downloadDir() {
        return mApp.getExternalFilesDir("downloads");
    }

    /**
     * Seeding Random with the size makes the content repeatable for a given size. Parent
     * directories are created so nested paths like v1.2/source.mp4 work.
     */
    private File storedFile(String path, int size) throws IOException {
        byte[] content = new byte[size];
        new Random(size).nextBytes(content);
        File file = new File(mRoot, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    /**
     * Polls every 100 ms, up to 100 times, which is about ten seconds. A null TaskInfo is
     * tolerated while the task isn't listed yet.
     */
    private static TaskInfo await(ITaskManager tasks, long id, int state) throws Exception {
        for (int i = 0; i < 100; i++) {
            TaskInfo task = tasks.getTaskInfoById(id);
            if (task != null && task.state == state) {
                return task;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("task " + id + " never reached state " + state);
    }

    /**
     * Asserts the status first and returns the body only below 400. For an error status,
     * HttpURLConnection.getInputStream throws instead of giving a body.
     */
    private static byte[] get(Uri uri, String range, int status) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        assertEquals(status, connection.getResponseCode());
        if (status >= 400) {
            return null;
        }
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
