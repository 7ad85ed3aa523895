/*
 * Signs in through the authorization dialog by handing its WebView client a finished redirect
 * page. It then checks the drawer, the toasts, the stored token, the bookmark list, bookmarking
 * and DownloadManager requests. Each action is tried both when already signed in and when it first
 * sends the user to LoginFragment. login starts sign-in from the drawer item, while signIn only
 * answers a sign-in that some action has already opened.
 */
package com.norvavik.freesound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.valmevan.api.FreesoundClient;

/**
 * Jobs 10 to 15: sign in and out, bookmarks, and downloads, each signed in and signed out.
 */
public class AccountTest extends AppCase {

    /**
     * Plays the authorization page: it redirects with the code and the request's state, as the
     * sign-in service would.
     */
    void signIn(String code) {
        // The dialog fragment is added asynchronously, so its tag is waited for before its view is
        // read.
        settle(() -> activity.getSupportFragmentManager().findFragmentByTag(DialogAuthorization.TAG) != null);
        View page = ((DialogAuthorization) activity.getSupportFragmentManager()
            .findFragmentByTag(DialogAuthorization.TAG)).getView();
        WebView web = page.findViewById(R.id.webView);
        // The redirect URL under URI_BASE, carrying the code and a fixed state, is passed to
        // onPageFinished as if the page had just loaded it.
        shadowOf(web).getWebViewClient().onPageFinished(web, FreesoundClient.URI_BASE + "/done/?code=" + code + "&state=xyz");
        // Sign-in is over once LoginFragment is no longer on top, whether the code was accepted or
        // refused.
        settle(() -> !(top() instanceof LoginFragment));
    }

    void login(String code) {
        drawer(R.id.nav_log);
        signIn(code);
    }

    ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    String token() {
        // Null means no one is signed in, as after logout.
        return activity.mSettings.getString(MainService.TOKEN, null);
    }

    @Test
    public void signInShowsUserAndRefusedCodeShowsStatus() throws Exception {
        start();
        login("mallory");
        // A refused code gives two toasts, the server's error text last and the failed status
        // before it, and the drawer item stays Login.
        assertEquals("Invalid authorization code.", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.showedToast("Authorization failed: Error 400 Bad Request"));
        assertEquals("Login", activity.mNavigationView.getMenu().getItem(0).getTitle().toString());

        login("alice");
        assertEquals("Authorization success", ShadowToast.getTextOfLatestToast());
        assertEquals("Hello alice", activity.mTVUsername.getText().toString());
        assertEquals(View.VISIBLE, activity.mDrawerHeaderLayout.getVisibility());
        assertEquals("Logout", activity.mNavigationView.getMenu().getItem(0).getTitle().toString());
        // The avatar appears only after the name has been shown, so it is waited for on its own.
        settle(() -> activity.mIVAvatar.getVisibility() == View.VISIBLE);
        assertTrue(top() instanceof FilterFragment);
    }

    @Test
    public void signOutGoesBackToLogin() throws Exception {
        start();
        login("bob");
        drawer(R.id.nav_log);
        // Waiting for the logout toast lets the logout finish before the drawer and the token are
        // checked.
        settle(() -> "Logout success".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Login", activity.mNavigationView.getMenu().getItem(0).getTitle().toString());
        assertEquals(View.GONE, activity.mDrawerHeaderLayout.getVisibility());
        assertNull(token());
    }

    @Test
    public void bookmarksNeedSignInThenList() throws Exception {
        start();
        drawer(R.id.nav_bookmarks);
        // Signed out, the bookmarks item opens LoginFragment first, and a successful sign-in goes
        // straight on to the bookmark list.
        assertTrue(top() instanceof LoginFragment);
        signIn("alice");
        assertEquals(List.of("Grand piano C4.wav", "Morning birds.wav", "Thunder clap.wav"), results());
        back();
        drawer(R.id.nav_bookmarks);
        assertEquals("Bookmarks", activity.mToolbar.getTitle().toString());
        assertTrue(results().contains("Morning birds.wav"));
    }

    @Test
    public void addBookmarkSignedInOrAfterSignIn() throws Exception {
        start();
        login("carol");
        click(open("drizzle").mBtnAddBookmark);
        settle(() -> "Bookmarked Light drizzle.ogg in Bookmarks.".equals(ShadowToast.getTextOfLatestToast()));
        drawer(R.id.nav_log);
        back();
        back();

        click(open("stream").mBtnAddBookmark);
        // Signed out, the bookmark button opens LoginFragment; after sign-in with another code,
        // the bookmarks list below shows the sound was still added.
        assertTrue(top() instanceof LoginFragment);
        signIn("bob");
        back();
        back();
        drawer(R.id.nav_bookmarks);
        assertTrue(results().contains("Forest stream.aiff"));
    }

    @Test
    public void downloadSoundSignedInOrAfterSignIn() throws Exception {
        start();
        click(open("grand").mBtnDownload);
        assertTrue(top() instanceof LoginFragment);
        signIn("bob");
        // The request is made only after sign-in completes, so the test waits until the
        // DownloadManager shadow has recorded one.
        settle(() -> downloads().getRequestCount() == 1);
        DownloadManager.Request request = downloads().getRequest(0);
        assertEquals(FreesoundClient.URI_BASE + "/sounds/4/download/", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Authorization", "Bearer " + token())));
        // With no folder chosen before, a download stores Download as the path setting.
        assertEquals("Download", activity.mSettings.getString(SettingsFragment.PATH, null));
        // The file name is the sound name with spaces turned into hyphens, then two more parts
        // joined by double underscores, the last being the id 4 seen in the URI.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Grand-piano-C4__bob__4.wav"));

        // Now signed in, a second tap downloads straight away.
        click(((SoundFragment) top()).mBtnDownload);
        settle(() -> downloads().getRequestCount() == 2);
    }

    @Test
    public void downloadPackSignedInOrAfterSignIn() throws Exception {
        start();
        login("carol");
        click(open("upright").mBtnDownloadPack);
        settle(() -> downloads().getRequestCount() == 1);
        DownloadManager.Request request = downloads().getRequest(0);
        assertEquals(FreesoundClient.URI_BASE + "/packs/2/download", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Authorization", "Bearer " + token())));
        // A pack is saved under its name plus .zip.
        assertEquals("Piano Notes.zip", Uri.parse(shadowOf(request).getDestination().toString()).getLastPathSegment());

        drawer(R.id.nav_log);
        // Logout cleared the token, so the pack button must go through sign-in again before the
        // second request appears.
        assertNull(token());
        click(((SoundFragment) top()).mBtnDownloadPack);
        signIn("carol");
        settle(() -> downloads().getRequestCount() == 2);
    }
}
