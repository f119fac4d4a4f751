package com.alnolia.anime.myanime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.alnolia.anime.R;
import com.alnolia.anime.support.PlaybackSettings;
import com.alnolia.anime.update.AppUpdater;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.Callable;

import stubs.server.FeedbackSite;
import stubs.server.StubServer;

/**
 * The about screen: the update check against the stand-in's versions (1.1 there, 1.0 here) and
 * the feedback form it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    private AboutActivity activity;

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Before
    public void setUp() {
        // Each test gets a new screen.
        activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
    }

    @Test
    public void newerVersionShowsUpdateDialog() throws Exception {
        activity.findViewById(R.id.tv_check_update).performClick();
        // The check answers later, so this polls until the dialog exists.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("新增专题页"));
        // confirming downloads the new build
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager dm = activity.getSystemService(DownloadManager.class);
        // Exactly one request, for the newer build's file.
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals("http://media.service.example/apk/anime-1.1.apk",
                shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
    }

    /** From the start screen's check, with remind-later ticked, confirming updates and skips nothing. */
    @Test
    public void confirmWithRemindLaterTickedDownloadsAndSkipsNothing() throws Exception {
        new AppUpdater(activity).startCheck(true);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Ticking remind-later must not turn a confirm into skipping 1.1.
        dialog.findViewById(R.id.isTipsAfter).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PlaybackSettings.getInstance(activity).isSkipVersion("1.1"));
        assertEquals(1, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
    }

    private EditText openFeedback() {
        activity.findViewById(R.id.tv_feedback).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (EditText) activity.findViewById(R.id.feedback_content);
    }

    @Test
    public void feedbackReachesStandIn() throws Exception {
        // FeedbackSite keeps every form across tests, so the count beforehand is the index of this
        // test's form.
        int before = FeedbackSite.feedback().size();
        // Non-ASCII text with '&' checks that the form is encoded and not cut at the ampersand.
        openFeedback().setText("播放很流畅 & 好看");
        // the submit item is in the action bar
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(16));
        shadowOf(activity).clickMenuItem(16);
        // the success toast comes after the stand-in has stored the form, so no later test sees it
        waitFor(() -> activity.getString(R.string.feedback_sucess).equals(ShadowToast.getTextOfLatestToast()));
        // Read only after the toast, by which time the form is stored.
        Map<String, String> form = FeedbackSite.feedback().get(before);
        assertEquals("播放很流畅 & 好看", form.get("content"));
        assertEquals("anime_app", form.get("ext4"));
    }

    @Test
    public void feedbackTheServerRefusesIsKeptAndReportedAsFailed() throws Exception {
        // setDown holds for later tests too, so the finally turns it back off even when an
        // assertion fails.
        FeedbackSite.setDown(true);
        try {
            EditText content = openFeedback();
            content.setText("播放很流畅");
            shadowOf(activity).clickMenuItem(16);
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(activity.getString(R.string.feedback_fail), ShadowToast.getTextOfLatestToast());
            // A failed send keeps the typed text for another try.
            assertEquals("播放很流畅", content.getText().toString());
        } finally {
            FeedbackSite.setDown(false);
        }
    }

    @Test
    public void emptyFeedbackRefused() throws Exception {
        int before = FeedbackSite.feedback().size();
        // Whitespace only counts as empty.
        openFeedback().setText("  ");
        shadowOf(activity).clickMenuItem(16);
        // The refusal comes at once, so no wait is needed for the toast.
        assertEquals("您还没有填写反馈内容", ShadowToast.getTextOfLatestToast());
        // Gives a stray send time to arrive before checking that none did.
        Thread.sleep(300);
        assertEquals(before, FeedbackSite.feedback().size());
    }

    /**
     * Polls up to 20 s, idling the main looper every 20 ms so posted results run.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
