/*
 * Runs the MediaServer service under Robolectric and keeps its HTTP server answering on the
 * loopback address until a timer runs out, so the server can be reached from outside the JVM. The
 * steps have a fixed order: storage is set up, the service is created and its binder registered,
 * and then the shared MediaServerProxy binds and the looper delivers the connection. Teardown runs
 * in the reverse order.
 */
package com.alnolia.mediaserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Paths;

/**
 * Stands in for the device: mounts the storage given by -Dmediaserver.storage, creates the
 * MediaServer service, routes binding to it as Android would and binds as a client app does, then
 * keeps serving for -Dmediaserver.seconds (60 by default). Not a test: run it with
 * -Dtest=MediaServerHost.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaServerHost {

    @Test
    public void serve() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        String storage = System.getProperty("mediaserver.storage");
        if (storage != null) {
            // The storage root is replaced only when the property is given. Otherwise
            // Robolectric's default external storage directory is served.
            ShadowEnvironment.setExternalStorageDirectory(Paths.get(storage));
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        ServiceController<MediaServer> service = Robolectric.buildService(MediaServer.class);
        service.create();
        Intent intent = new Intent(app, MediaServer.class);
        // Robolectric does not start or bind services on its own. This mapping answers a bind for
        // this intent with the binder of the service already created.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, MediaServer.class), service.get().onBind(intent));

        MediaServerProxy.init(app);
        // The service connection arrives only when queued main-looper tasks run. Before that,
        // getHttpListenPort reads 0.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Serving " + Environment.getExternalStorageDirectory()
                + " at http://127.0.0.1:" + MediaServerProxy.instance().getHttpListenPort() + "/");

        // Integer.getInteger gives 60 when the property is absent or not a number. Multiplying by
        // 1000L keeps the product a long.
        Thread.sleep(1000L * Integer.getInteger("mediaserver.seconds", 60));
        MediaServerProxy.fini();
        service.destroy();
    }
}
