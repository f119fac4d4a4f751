package com.alnolia.anime.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.alnolia.anime.R;
import com.alnolia.anime.support.PlaybackSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings screen keeps its choices in PlaybackSettings.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void mobileNetworkRowTogglesSetting() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list);
        PlaybackSettings settings = PlaybackSettings.getInstance(activity);
        assertFalse(settings.isUseableWhenMobile());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(settings.isUseableWhenMobile());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertFalse(settings.isUseableWhenMobile());
    }
}
