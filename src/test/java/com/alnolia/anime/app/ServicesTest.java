package com.alnolia.anime.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.net.Uri;

import com.alnolia.anime.download.DownloadManager2;
import com.alnolia.anime.download.DownloadTask;
import com.alnolia.anime.player.PlayerManager;
import com.alnolia.anime.redirect.RedirectServer;
import com.alnolia.mediaserver.MediaServerController;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.mediaserver.downloadengine.DownloadEngine;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import stubs.server.StubServer;

/**
 * KankanApplication.onCreate starts the services; a download goes from the episode page through
 * the parse worker, the redirect server and the media server to a completed task.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Test
    public void onCreateStartsServicesAndDownloadCompletes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof KankanApplication);
        assertNotNull(PlayerManager.getInstance());
        assertNotNull(MediaServerController.getInstance().getService());
        TaskInfo task;
        long end = System.currentTimeMillis() + 5000;
        while (RedirectServer.getInstance().getPort() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        int port = RedirectServer.getInstance().getPort();
        assertTrue(port > 0);

        // the host has no storage volumes: downloads go where the settings would put them
        if (!DownloadEngine.isDownloadPathUsable()) {
            DownloadEngine.setDownloadDir(app, app.getFilesDir().getPath());
        }
        DownloadManager2.getInstance().addTasks(Collections.singletonList(new DownloadTask(
                1, "Title", "http://www.letv.com/ptv/vplay/101.html", "letv.com", 101, 2, 3, 12)));

        // once the media server has it, it downloads; a paused task stays where it was
        task = waitForState("1_101", 1);
        assertTrue(task.taskId > 0);
        DownloadManager2.getInstance().pauseTasks(Collections.singletonList(task));
        long downloaded = waitForState("1_101", 2).downloadedSize;
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        Thread.sleep(1500);
        task = DownloadManager2.getInstance().findTask("1_101");
        assertEquals(2, task.state);
        assertEquals(downloaded, task.downloadedSize);

        DownloadManager2.getInstance().startTasks(Collections.singletonList(task));
        task = waitForState("1_101", 3);
        assertEquals(task.fileSize, task.downloadedSize);
        assertEquals("1_101_letv.com_2_Title_3_12", task.extra);

        // it plays from its segments, which the redirect server resolves
        Uri uri = MediaServerController.getInstance().getPlayUri(task);
        assertEquals("segments", uri.getScheme());
        String url = uri.getQueryParameter("url");
        assertTrue(url, url.startsWith("http://127.0.0.1:" + port + "/letv.com/"));
    }

    @Test
    public void pageThatDoesNotParseFailsTheTask() throws Exception {
        DownloadManager2.getInstance().addTasks(Collections.singletonList(new DownloadTask(
                1, "Title", "http://www.letv.com/ptv/vplay/999.html", "letv.com", 999, 2, 3, 12)));
        TaskInfo task = waitForState("1_999", 8);
        assertEquals(-1, task.taskId);
    }

    private static TaskInfo waitForState(String name, int state) throws InterruptedException {
        TaskInfo task;
        long end = System.currentTimeMillis() + 20000;
        while ((task = DownloadManager2.getInstance().findTask(name)) == null || task.state != state) {
            if (System.currentTimeMillis() > end) {
                fail(name + " not in state " + state + ": " + (task != null ? task.state : "none"));
            }
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(200);
        }
        return task;
    }
}
