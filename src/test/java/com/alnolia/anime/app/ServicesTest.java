package com.alnolia.anime.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.alnolia.anime.download.DownloadManager2;
import com.alnolia.anime.download.DownloadTask;
import com.alnolia.anime.player.PlayerManager;
import com.alnolia.anime.redirect.RedirectServer;
import com.alnolia.mediaserver.MediaServerController;
import com.alnolia.mediaserver.download.TaskInfo;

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
 * KankanApplication.onCreate starts the services; a download whose page does not parse fails.
 * Downloads that complete, pause and play: download/DownloadTest through the screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    @BeforeClass
    public static void startServer() {
        // Started once, before the first test of the class.
        StubServer.start();
    }

    @Test
    public void onCreateStartsServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof KankanApplication);
        assertNotNull(PlayerManager.getInstance());
        assertNotNull(MediaServerController.getInstance().getService());
        // The port can still be 0 just after onCreate. It is polled every 20 ms for up to 5 s, so
        // the assert fails only if it never turns positive.
        long end = System.currentTimeMillis() + 5000;
        while (RedirectServer.getInstance().getPort() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(RedirectServer.getInstance().getPort() > 0);
    }

    @Test
    public void pageThatDoesNotParseFailsTheTask() throws Exception {
        // waitForState finds this task as "1_999", which pairs the 1 and the 999 given here.
        DownloadManager2.getInstance().addTasks(Collections.singletonList(new DownloadTask(
                1, "Title", "http://www.letv.com/ptv/vplay/999.html", "letv.com", 999, 2, 3, 12)));
        TaskInfo task = waitForState("1_999", 8);
        // Reaching state 8 is not enough: the task must also carry taskId -1.
        assertEquals(-1, task.taskId);
    }

    /**
     * Polls for up to 20 s until the named task exists and is in state. On timeout it fails with
     * the last state seen, or "none" if the task never showed up. Each round runs 200 ms of
     * main-looper time, so posted callbacks run, and sleeps 200 ms of real time, so background
     * threads move on.
     */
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

    /** A mobile prompt closed with the back key counts as cancelled: the next switch asks again. */
    @Test
    public void mobilePromptClosedWithBackKeyAsksAgain() throws Exception {
        android.app.AlertDialog first = switchToMobileWithDownload(1);
        assertTrue(first != null && first.isShowing());
        // Closed by back, not by either button; the next switch must still prompt.
        first.onBackPressed();
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog second = switchToMobileWithDownload(2);
        // A fresh dialog is required; the same one shown again would not prove a new prompt.
        assertTrue(second != first && second.isShowing());
    }

    /** Where the region is refused, every switch to mobile holds the downloads, not only the first. */
    @Test
    public void refusedRegionHoldsDownloadsOnEveryMobileSwitch() throws Exception {
        // The flag is set on the singleton by reflection. The finally puts it back to false so
        // later tests in the run do not inherit it.
        java.lang.reflect.Field outsideChina = CountryDetector.class.getDeclaredField("outsideChina");
        outsideChina.setAccessible(true);
        outsideChina.set(CountryDetector.getInstance(), true);
        try {
            switchToMobileWithDownload(1);
            // The toast count covers every toast so far in this test, so the second switch must
            // raise it to exactly 2: one per switch.
            assertEquals(1, org.robolectric.shadows.ShadowToast.shownToastCount());
            switchToMobileWithDownload(2);
            assertEquals(2, org.robolectric.shadows.ShadowToast.shownToastCount());
        } finally {
            outsideChina.set(CountryDetector.getInstance(), false);
        }
    }

    /** On Wi-Fi adds a download of the episode, then the network switches to mobile. */
    private static android.app.AlertDialog switchToMobileWithDownload(int episode) {
        Application app = RuntimeEnvironment.getApplication();
        // The download directory is set before any task is added.
        com.alnolia.mediaserver.downloadengine.DownloadEngine.setDownloadDir(app, app.getFilesDir().getPath());
        // In the mobile round the task is added before the broadcast, while Wi-Fi is still the
        // active network. The broadcast that follows is the switch.
        for (int type : new int[] {android.net.ConnectivityManager.TYPE_WIFI, android.net.ConnectivityManager.TYPE_MOBILE}) {
            if (type == android.net.ConnectivityManager.TYPE_MOBILE) {
                DownloadManager2.getInstance().addTasks(Collections.singletonList(new DownloadTask(
                        1, "Title", "http://www.letv.com/ptv/vplay/101.html", "letv.com", episode, 2, 3, 12)));
            }
            org.robolectric.Shadows.shadowOf(app.getSystemService(android.net.ConnectivityManager.class))
                    .setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                            android.net.NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                            android.net.NetworkInfo.State.CONNECTED));
            app.sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
            // Runs the connectivity receiver and anything it posts, such as a dialog, before the
            // next round.
            ShadowLooper.idleMainLooper();
        }
        // The latest dialog so far. It may be one from an earlier call if this switch showed none.
        return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    }
}
