package com.alnolia.anime.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.anime.R;
import com.alnolia.anime.support.PlaybackSettings;
import com.alnolia.mediaserver.downloadengine.DownloadEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

/**
 * The settings screen keeps its choices in PlaybackSettings.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private SettingsActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.id.list);
    }

    private View click(int position) {
        View row = list.getAdapter().getView(position, null, list);
        // The row is built fresh here, and the same view is returned so callers can check what the
        // click wrote into it.
        list.performItemClick(row, position, 0);
        return row;
    }

    @Test
    public void mobileNetworkRowTogglesSetting() {
        PlaybackSettings settings = PlaybackSettings.getInstance(activity);
        // Off by default; each click on row 0 flips it.
        assertFalse(settings.isUseableWhenMobile());
        click(0);
        assertTrue(settings.isUseableWhenMobile());
        click(0);
        assertFalse(settings.isUseableWhenMobile());
    }

    /** With an internal volume and an SD card mounted, picking the card moves the downloads there. */
    @Test
    public void storageChoiceKeptAndGivenToEngine() {
        // The card is mounted first, yet the test expects it as choice 1, so the dialog's order is
        // not the mount order.
        File card = mount("sdcard", true);
        mount("internal", false);
        View row = click(1);
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(2, choices.getAdapter().getCount());
        shadowOf(choices).performItemClick(1);
        // Run the posted work (saving the choice, updating the row) before checking it.
        shadowOf(Looper.getMainLooper()).idle();
        PlaybackSettings settings = PlaybackSettings.getInstance(activity);
        assertEquals(card.getPath(), settings.getVideoStoragePosition());
        assertEquals("SD卡", settings.getVideoStoragePositionTitle());
        assertEquals("SD卡", ((TextView) row.findViewById(R.id.intro)).getText().toString());
        // The trailing "/" keeps a sibling directory sharing the card's name as a prefix from
        // matching.
        assertTrue(DownloadEngine.getDownloadPath().startsWith(card.getPath() + "/"));
    }

    private static File mount(String name, boolean removable) {
        // Real directories under the cache dir, so the volumes point at paths that exist on disk.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        dir.mkdirs();
        StorageManager sm = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        // Only the removable flag tells the card from the internal volume. Both are in the mounted
        // state.
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder(name, dir, name,
                UserHandle.getUserHandleForUid(0), "mounted").setIsRemovable(removable).build());
        return dir;
    }
}
