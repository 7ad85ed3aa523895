/*
 * Covers the first launch: the agreement dialog, the signed-out drawer and the default filters. It
 * then checks back handling across the drawer, the snackbar and the screens, and that the open
 * screen survives recreation. Last come outside links, which start ACTION_VIEW activities and are
 * logged under the Tracker tag. The first test calls AppHost.launch directly so it can see the
 * agreement before OK is tapped. It launches again within the same test to check what persists.
 */
package com.norvavik.freesound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Jobs 1 (start), 17 (back and recreation) and 18 (outside links and analytics).
 */
public class AppTest extends AppCase {

    @Test
    public void firstLaunchShowsAgreementDrawerAndDefaultFilters() throws Exception {
        activity = AppHost.launch().get();
        assertEquals("Sound Search", activity.mToolbar.getTitle().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Login", activity.mNavigationView.getMenu().getItem(0).getTitle().toString());
        assertEquals(View.GONE, activity.mDrawerHeaderLayout.getVisibility());

        ListView list = activity.findViewById(R.id.lvFilters);
        // Row 0 is the quick-search header, so the first filter sits at position 1.
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals("Rain", list.getItemAtPosition(1).toString());
        assertEquals(Arrays.asList("Rain", "Piano", "Birds"), new DBHelper(activity).getFilters());

        // The agreement comes back until OK is tapped; the defaults are stored once.
        ShadowDialog.reset();
        activity = start();
        assertTrue(activity.mSettings.getBoolean(MainActivity.AGREEMENT, false));
        // Without this reset, getLatestDialog would still return the earlier launch's dialog, and
        // the null check below could not pass.
        ShadowDialog.reset();
        activity = AppHost.launch().get();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(3, new DBHelper(activity).getFilters().size());
    }

    @Test
    public void backClosesDrawerSnackbarThenScreenAndRecreationKeepsScreen() throws Exception {
        start();
        activity.mDrawerLayout.openDrawer(GravityCompat.START, false);
        back();
        // The drawer slides closed as frames are drawn: computeScroll stands for each drawing.
        settle(() -> {
            activity.mDrawerLayout.computeScroll();
            return !activity.mDrawerLayout.isDrawerOpen(GravityCompat.START);
        });

        drawer(R.id.nav_settings);
        assertTrue(top() instanceof SettingsFragment);
        assertEquals("Settings", activity.mToolbar.getTitle().toString());
        // Settings locks the drawer closed; going back to the filter list unlocks it, as checked
        // below.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.mDrawerLayout.getDrawerLockMode(GravityCompat.START));

        // A denied storage-permission result for request code 1 makes the activity show its
        // snackbar.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            new int[]{PackageManager.PERMISSION_DENIED});
        settle(() -> activity.mSnackbar.isShown());
        back();
        // The first back press only dismisses the snackbar and clears the field, leaving Settings
        // on top.
        assertNull(activity.mSnackbar);
        assertTrue(top() instanceof SettingsFragment);

        back();
        assertTrue(top() instanceof FilterFragment);
        assertEquals("Sound Search", activity.mToolbar.getTitle().toString());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, activity.mDrawerLayout.getDrawerLockMode(GravityCompat.START));

        // Position 2 is the second filter after the header, Piano, whose name becomes the toolbar
        // title.
        clickRow(activity.findViewById(R.id.lvFilters), 2);
        await(ResultFragment.class, R.id.lvResults);
        // After recreate, the result screen and its title are kept, the filter list is restored
        // hidden, and back still returns to it.
        activity = controller.recreate().get();
        assertEquals("Piano", activity.mToolbar.getTitle().toString());
        assertTrue(activity.mFilterFragment.isHidden());
        back();
        assertTrue(top() instanceof FilterFragment);
        assertEquals("Sound Search", activity.mToolbar.getTitle().toString());
    }

    @Test
    public void linksOpenViewIntentsAndAreTracked() throws Exception {
        start();
        drawer(R.id.nav_site);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://sampledev.example/", intent.getDataString());
        // The second Tracker log entry is the one that carries the opened link as its label.
        assertTrue(ShadowLog.getLogsForTag("Tracker").get(1).msg.contains("label=https://sampledev.example/"));

        // The toolbar menu item opens a market: link rather than a web page.
        activity.mToolbar.getMenu().performIdentifierAction(R.id.pianosynth, 0);
        assertEquals("market://details?id=com.sampledev.pianosynth",
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }
}
