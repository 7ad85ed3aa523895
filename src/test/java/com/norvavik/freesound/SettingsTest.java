/*
 * Opens the settings screen from the drawer and checks its preference list, then drives the folder
 * chooser dialog inside a fresh temporary directory. Clicks on preferences are checked by their
 * effects: the view intent started for a link, the Tracker line written to the log, the stored
 * boolean and the waveform frame hidden on the details screen.
 */
package com.norvavik.freesound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.norvavik.utils.DirectoryChooserFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Job 16: the settings screen and the folder chooser.
 */
public class SettingsTest extends AppCase {

    ListView settings() {
        drawer(R.id.nav_settings);
        // Waits until the top fragment is SettingsFragment with a ListView as its root view, so
        // the cast below cannot fail.
        settle(() -> top() instanceof SettingsFragment && top().getView() instanceof ListView);
        return (ListView) top().getView();
    }

    @Test
    public void settingsListPreferencesAndTheirClicksWork() throws Exception {
        start();
        ListView list = settings();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            titles.add(((Preference) list.getItemAtPosition(i)).getTitle().toString());
        assertEquals(List.of("Download folder", "Load waveform image", "HQ preview over Wi-Fi",
            "HQ preview over mobile data", "Our site", "More sound apps", "Follow on Facebook",
            "Follow on Twitter", "version 1.3.2"), titles);
        // The first row's summary shows the current download folder.
        assertEquals("/Download", ((Preference) list.getItemAtPosition(0)).getSummary());

        clickRow(list, 4);
        assertEquals("https://samplesoft.example/",
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // The Tracker class under stubs logs each hit as a sorted map, so the hit's category
        // appears as category=settings in the last line under the Tracker tag.
        List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("Tracker");
        assertTrue(hits.get(hits.size() - 1).msg.contains("category=settings"));

        clickRow(list, 1);
        // Row 1 turns the waveform setting off; the read defaults to true, so false proves the
        // click stored it.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("Load waveform image", true));
        back();
        // With the setting off, the details screen hides the waveform frame entirely rather than
        // leaving it empty.
        assertEquals(View.GONE, open("grand").getView().findViewById(R.id.imageFrame).getVisibility());
    }

    @Test
    public void chooserMakesAndSelectsAFolder() throws Exception {
        start();
        settings();
        SettingsFragment settings = top();
        File root = Files.createTempDirectory("music").toFile();
        // As SettingsFragment makes its chooser below API 29, where a click on the folder shows it.
        settings.mDialog = DirectoryChooserFragment.newInstance("New folder", root.getPath());
        settings.mDialog.setTargetFragment(settings, 0);
        settings.mDialog.show(activity.getSupportFragmentManager(), "CURRENT_DIRECTORY");
        settle(() -> settings.mDialog.getView() != null);
        View chooser = settings.mDialog.getView();

        click(chooser.findViewById(R.id.btnNewFolder));
        // The folder is made on disk inside root, under the name given to newInstance.
        assertTrue(new File(root, "New folder").isDirectory());
        ListView folders = chooser.findViewById(R.id.lvFolders);
        assertEquals("New folder", folders.getItemAtPosition(1));
        clickRow(folders, 1);
        clickRow(folders, 0);
        // After these clicks the chooser must be inside New folder, as the path that Select stores
        // shows.
        clickRow(folders, 1);
        click(chooser.findViewById(R.id.btnSelect));
        String path = new File(root, "New folder").getAbsolutePath();
        assertEquals(path, settings.mSettings.getString(SettingsFragment.PATH, null));

        click(chooser.findViewById(R.id.btnCancel));
        // Cancel closes the dialog and removes it from the fragment manager.
        assertFalse(settings.mDialog.isAdded());
    }
}
