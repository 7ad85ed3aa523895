/*
 * Hosts the app's one screen: a toolbar and navigation drawer over the frgmCont container, plus
 * one shared MediaPlayer for sound previews. Fragments are stacked in that container by hiding the
 * front one and adding the next with a back-stack entry. Fragments call back through the
 * OnMainController methods, which pack argument Bundles and route them through changeFragment;
 * onBackPressed pops an entry and rebuilds the toolbar from the revealed fragment's arguments.
 * Login state sits in SharedPreferences and is refreshed by MainService requests that answer
 * through SafeResultReceiver callbacks. Playback state is pushed to a visible SoundFragment, and a
 * Handler runnable polls the play position while a sound plays.
 */
package com.norvavik.freesound;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvavik.utils.Log;
import com.norvavik.utils.PlayerState;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Acts both as the fragments' controller and as the drawer menu listener registered in onCreate.
 */
public class MainActivity extends AppCompatActivity implements OnMainController,
    NavigationView.OnNavigationItemSelectedListener
{
    /**
     * Keys shared by SharedPreferences entries and fragment arguments; LOGIN, SETTINGS and
     * BOOKMARKS also serve as toolbar titles passed to changeFragment.
     */
    static final String AVATAR = "avatar";
    static final String STATE = "State";
    static final String SETTINGS = "Settings";
    static final String USERNAME = "Username";
    static final String BOOKMARKS = "Bookmarks";
    static final String LOGIN = "Login";
    static final String FIRST_RUN = "First run";
    static final String AGREEMENT = "agreement";

    /**
     * Argument keys and titles for the filter editor; TITLE is also the key under which the
     * toolbar title is saved across recreation.
     */
    static final String FILTER_NAME = "Filter Name";
    static final String TITLE = "Title";
    static final String ADD = "Add";
    static final String EDIT = "Edit";

    /**
     * Sound arguments; CURRENT_SOUND, together with STATE, lets a new SoundFragment start with the
     * current playback.
     */
    static final String SOUND_NAME = "Sound Name";
    static final String CURRENT_SOUND = "Current sound";

    static final String DATA = "Data";
    static final String ID = "Id";

    /**
     * Delay in milliseconds between position polls, so about ten updates a second while playing.
     */
    private static final long POLLING_TIME = 100;

    /**
     * Static, so it outlives any one activity instance; onDestroy and closeMediaPlayer release it
     * and set it to null, and every other use either checks for null or sits inside a try.
     */
    static MediaPlayer mMediaPlayer;

    // UI references.
    Toolbar mToolbar;
    View mDrawerHeaderLayout;
    ImageView mIVAvatar;
    DrawerLayout mDrawerLayout;
    NavigationView mNavigationView;
    TextView mTVUsername;
    Snackbar mSnackbar;
    ActionBarDrawerToggle mToggle;

    /**
     * changeFragment replaces the Sound and Result references with fresh instances on each use, so
     * those two fields track the latest one added.
     */
    SettingsFragment mSettingsFragment;
    LoginFragment mLoginFragment;
    SoundFragment mSoundFragment;
    ResultFragment mResultFragment;
    SearchEditorFragment mSearchEditorFragment;
    FilterFragment mFilterFragment;

    /**
     * mReceiver answers the launch-time auth check; mReceiver2 is reassigned for the first-run
     * request and for each logout, so only the latest request keeps a field reference.
     */
    SafeResultReceiver mReceiver;
    SafeResultReceiver mReceiver2;

    SharedPreferences mSettings;

    /**
     * Drawer item 0 shows mLogin or mLogout, and comparing its title against mLogin is how the
     * menu handlers tell whether the user is logged in. mCurrentSound is the path of the loaded
     * preview, empty when none.
     */
    String mLogin = "";
    String mLogout = "";
    String mHello = "";
    String mCurrentSound = "";

    /**
     * One of the PlayerState values; after its initial value it is changed only through
     * setPlayerState, so a visible SoundFragment is told of each change.
     */
    int mPlayerState = PlayerState.STOP;

    /**
     * Created on the main thread during construction, so the polling runnable runs there too.
     */
    final Handler mHandler = new Handler();
    /**
     * Reads the play position, hands it to a visible SoundFragment and re-posts itself. The chain
     * ends when the state is STOP, when onPause or closeMediaPlayer removes it, or when a call
     * throws, since the re-post sits inside the try.
     */
    private final Runnable mPlayerRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (mPlayerState == PlayerState.STOP) return;

            try
            {
                int position = mMediaPlayer.getCurrentPosition();

                // Hidden fragments get no updates; onBackPressed resyncs a revealed SoundFragment
                // through playerStateChanged.
                if (mSoundFragment != null && mSoundFragment.isVisible())
                    mSoundFragment.playerPositionChanged(position, mCurrentSound);

                mHandler.postDelayed(this, POLLING_TIME);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    /**
     * Builds the toolbar and drawer, asks MainService for the auth state, then either creates the
     * fragments for a fresh start or reattaches the ones the FragmentManager restored, and finally
     * shows the licence dialog until it is accepted.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mSettings = getSharedPreferences(
            "com.norvavik.freesound_preferences", MODE_PRIVATE);

        Log.d(LOGIN + " " + mSettings.getBoolean(LOGIN, false));

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        mToolbar.setTitle(getString(R.string.appName));
        mToolbar.inflateMenu(R.menu.main);
        // The only handled item opens a store listing; returning false in every case leaves the
        // click unconsumed.
        mToolbar.setOnMenuItemClickListener(item ->
        {
            switch (item.getItemId())
            {
                case R.id.pianosynth:
                    goToUrl("market://details?id=com.sampledev.pianosynth");
                    break;
            }
            return false;
        });

        mDrawerLayout = findViewById(R.id.drawer_layout);

        // While setToolbarOptionsClose or setToolbarOptionsBack has the drawer indicator disabled,
        // the toggle sends navigation-icon taps to the listener set below, so the close and back
        // icons act as the back key.
        mToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
            mToolbar, R.string.navigationDrawerOpen, R.string.navigationDrawerClose);
        mToggle.setDrawerIndicatorEnabled(true);
        mToggle.setToolbarNavigationClickListener(view -> MainActivity.this.onBackPressed());
        mDrawerLayout.setDrawerListener(mToggle);

        mNavigationView = findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(this);
        // The header holds the greeting and avatar, filled in once a login is confirmed by this
        // receiver or by onAuth.
        mDrawerHeaderLayout = mNavigationView.inflateHeaderView(R.layout.drawer_header);

        mTVUsername = mDrawerHeaderLayout.findViewById(R.id.headerUsername);
        mIVAvatar = mDrawerHeaderLayout.findViewById(R.id.headerAvatar);

        mLogin = getString(R.string.login);
        mLogout = getString(R.string.logout);
        mHello = getString(R.string.hello);

        mReceiver = new SafeResultReceiver(new Handler());
        // Runs when the service answers; with EXTRA_IS_AUTH true it restores the logged-in drawer
        // from stored preferences, using "User" when no username is saved and hiding the avatar
        // when none is. A false answer leaves the drawer as it is.
        mReceiver.setReceiver((resultCode, resultData) ->
            {
                if (resultData.getBoolean("com.norvavik.freesound.EXTRA_IS_AUTH"))
                {
                    String username = mSettings.getString(USERNAME, "User");
                    mNavigationView.getMenu().getItem(0).setTitle(mLogout);
                    mDrawerHeaderLayout.setVisibility(View.VISIBLE);
                    mTVUsername.setText(mHello + " " + username);
                    loadAvatar(mSettings.getString(AVATAR, ""));
                }
            });

        // Request id 6 goes out with mReceiver; the answer arrives later in the callback above.
        startService(new Intent(this, MainService.class)
            .setAction("com.norvavik.freesound.CMD_EXEC")
            .putExtra("com.norvavik.freesound.EXTRA_ID", 6)
            .putExtra("com.norvavik.freesound.EXTRA_RECEIVER", mReceiver));

        // No saved state: all fragments are created here, but only FilterFragment is added; the
        // rest are added later by changeFragment.
        if (savedInstanceState == null)
        {
            mFilterFragment = new FilterFragment();
            mResultFragment = new ResultFragment();
            mSearchEditorFragment = new SearchEditorFragment();
            mSoundFragment = new SoundFragment();
            mLoginFragment = new LoginFragment();
            mSettingsFragment = new SettingsFragment();

            // On the first launch the container stays empty until MainService answers request 13;
            // only then is FilterFragment added and FIRST_RUN cleared, so a launch that ends
            // before the answer repeats this step.
            if (mSettings.getBoolean(FIRST_RUN, true))
            {
                mReceiver2 = new SafeResultReceiver(new Handler());
                mReceiver2.setReceiver((resultCode, resultData) ->
                {
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();

                    ft.add(R.id.frgmCont, mFilterFragment, "FilterFragment");
                    ft.commit();

                    mSettings.edit().putBoolean(FIRST_RUN, false).apply();
                });

                startService(new Intent(this, MainService.class)
                    .setAction("com.norvavik.freesound.CMD_EXEC")
                    .putExtra("com.norvavik.freesound.EXTRA_ID", 13)
                    .putExtra("com.norvavik.freesound.EXTRA_RECEIVER", mReceiver2));
            }
            else
            {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.frgmCont, mFilterFragment,
                    "FilterFragment");
                ft.commit();
            }
        }
        else
        {
            // Restored state: the FragmentManager has recreated the fragments that were added,
            // found here by the tags changeFragment gave them; the branches below give new,
            // unadded instances to those not found.
            FragmentManager fm = getSupportFragmentManager();
            String title = getString(R.string.appName);

            mFilterFragment = (FilterFragment)getSupportFragmentManager()
                .findFragmentByTag("FilterFragment");
            mResultFragment = (ResultFragment)getSupportFragmentManager()
                .findFragmentByTag("ResultFragment");
            mSearchEditorFragment = (SearchEditorFragment)getSupportFragmentManager()
                .findFragmentByTag("SearchEditorFragment");
            mSoundFragment = (SoundFragment)getSupportFragmentManager()
                .findFragmentByTag("SoundFragment");
            mLoginFragment = (LoginFragment)getSupportFragmentManager()
                .findFragmentByTag("LoginFragment");
            mSettingsFragment = (SettingsFragment)getSupportFragmentManager()
                .findFragmentByTag("SettingsFragment");

            try
            {
                // A missing TITLE makes get return null and toString throw; the catch keeps the
                // app name as title.
                title = savedInstanceState.get(TITLE).toString();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Only FilterFragment was added, so nothing is hidden and the toolbar keeps the app
            // name and drawer icon.
            if (null == mLoginFragment && null == mSearchEditorFragment
                && null == mResultFragment && null == mSoundFragment
                && null == mSettingsFragment)
            {
                mResultFragment = new ResultFragment();
                mSearchEditorFragment = new SearchEditorFragment();
                mSoundFragment = new SoundFragment();
                mLoginFragment = new LoginFragment();
                mSettingsFragment = new SettingsFragment();
            }
            else
            {
                // The checks run in the order Login, Settings, Sound, Result, SearchEditor, and
                // the first fragment found decides the toolbar: Login and Settings get the close
                // icon, Result and SearchEditor the back icon.
                FragmentTransaction ft = fm.beginTransaction();

                // At least one other fragment was restored in this branch, so the root
                // FilterFragment is hidden beneath it.
                ft.hide(mFilterFragment);

                if (null != mLoginFragment)
                {
                    mSettingsFragment = new SettingsFragment();

                    if (null != mSearchEditorFragment)
                    {
                        ft.hide(mSearchEditorFragment);
                        mResultFragment = new ResultFragment();
                        mSoundFragment = new SoundFragment();
                    }
                    else if (null != mSoundFragment)
                    {
                        mSearchEditorFragment = new SearchEditorFragment();
                    }
                    else if (null != mResultFragment)
                    {
                        mSearchEditorFragment = new SearchEditorFragment();
                        mSoundFragment = new SoundFragment();
                    }
                    else
                    {
                        mSearchEditorFragment = new SearchEditorFragment();
                        mResultFragment = new ResultFragment();
                        mSoundFragment = new SoundFragment();
                    }

                    setToolbarOptionsClose(title);
                }
                else if (null != mSettingsFragment)
                {
                    mLoginFragment = new LoginFragment();

                    if (null != mSearchEditorFragment)
                    {
                        ft.hide(mSearchEditorFragment);
                        mResultFragment = new ResultFragment();
                        mSoundFragment = new SoundFragment();
                    }
                    else if (null != mSoundFragment)
                    {
                        mSearchEditorFragment = new SearchEditorFragment();
                    }
                    else if (null != mResultFragment)
                    {
                        mSearchEditorFragment = new SearchEditorFragment();
                        mSoundFragment = new SoundFragment();
                    }
                    else
                    {
                        mSearchEditorFragment = new SearchEditorFragment();
                        mResultFragment = new ResultFragment();
                        mSoundFragment = new SoundFragment();
                    }

                    setToolbarOptionsClose(title);
                }
                else if (null != mSoundFragment)
                {
                    mLoginFragment = new LoginFragment();
                    mSettingsFragment = new SettingsFragment();

                    if (null != mSearchEditorFragment)
                    {
                        ft.hide(mSearchEditorFragment);
                    }
                    else
                    {
                        mSearchEditorFragment = new SearchEditorFragment();
                    }

                    // A hidden SoundFragment has another fragment in front, which takes the back
                    // icon; a shown one is the front and keeps the close icon changeFragment gave
                    // it.
                    if (mSoundFragment.isHidden())
                    {
                        setToolbarOptionsBack(title);
                    }
                    else
                    {
                        setToolbarOptionsClose(title);
                    }
                }
                else if (null != mResultFragment)
                {
                    if (null != mSearchEditorFragment)
                    {
                        ft.hide(mSearchEditorFragment);
                    }
                    else
                    {
                        mSearchEditorFragment = new SearchEditorFragment();
                    }
                    mSoundFragment = new SoundFragment();
                    mLoginFragment = new LoginFragment();
                    mSettingsFragment = new SettingsFragment();
                    setToolbarOptionsBack(title);
                }
                else if (null != mSearchEditorFragment)
                {
                    mResultFragment = new ResultFragment();
                    mSoundFragment = new SoundFragment();
                    mLoginFragment = new LoginFragment();
                    mSettingsFragment = new SettingsFragment();
                    setToolbarOptionsBack(title);
                }

                ft.commit();
            }
        }

        // Shown on each launch until OK is pressed; dismissing it any other way leaves AGREEMENT
        // false. commit writes the flag synchronously.
        if (!mSettings.getBoolean(AGREEMENT, false))
        {
            final SpannableString s = new SpannableString(
                getString(R.string.license_message));

            // Turns URLs and other recognised patterns in the licence text into link spans.
            Linkify.addLinks(s, Linkify.ALL);

            final AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(R.string.appName)
                .setMessage(s)
                .setPositiveButton(android.R.string.ok, (dialogInterface, i) ->
                    mSettings.edit().putBoolean(AGREEMENT, true).commit())
                .create();

            dlg.show();

            // The message view is looked up after show because the dialog builds its views then;
            // if it is missing the call throws, the catch prints it and the text stays without
            // clickable links.
            try
            {
                // Makes the links in the message clickable.
                ((TextView)dlg.findViewById(android.R.id.message))
                    .setMovementMethod(LinkMovementMethod.getInstance());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops position polling while the activity is not in the foreground; playback itself carries
     * on.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        mHandler.removeCallbacks(mPlayerRunnable);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Restarts polling only if a sound is actually playing; a preview still loading starts
        // polling from its prepared listener.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying())
            mHandler.postDelayed(mPlayerRunnable, POLLING_TIME);
    }

    /**
     * Stops and releases the shared player so it is not held after the activity is gone.
     */
    @Override
    protected void onDestroy()
    {
        if (mMediaPlayer != null)
        {
            if (mMediaPlayer.isPlaying())
                mMediaPlayer.stop();

            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * The title is read back in onCreate to rebuild the toolbar for the restored front fragment.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Save UI state changes to the savedInstanceState.
        savedInstanceState.putString(TITLE, mToolbar.getTitle().toString());
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Back is consumed by the first case that applies: an open drawer closes, a shown snackbar is
     * dismissed, a back-stack entry is popped, and only with an empty stack does the default
     * handling run.
     */
    @Override
    public void onBackPressed()
    {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
        {
            mDrawerLayout.closeDrawers();
        }
        else if (null != mSnackbar && mSnackbar.isShown())
        {
            mSnackbar.dismiss();
            mSnackbar = null;
        }
        else
        {
            FragmentManager fm = getSupportFragmentManager();
            int count = fm.getBackStackEntryCount();

            if (count != 0)
            {
                // Popping immediately lets getVisibleFragment see the revealed fragment in the
                // same call.
                fm.popBackStackImmediate();
                // Undoes the drawer lock that changeFragment sets for Login and Settings.
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                Fragment f = getVisibleFragment();
                String classname = f.toString();
                // Fragment.toString begins with the simple class name and "{", so
                // "SoundFragment{...}" yields "SoundFragment".
                classname = classname.substring(0, classname.indexOf("{"));
                if (classname.equals("SearchEditorFragment"))
                {
                    mSearchEditorFragment = (SearchEditorFragment)f;

                    Bundle args = mSearchEditorFragment.getArguments();

                    // Each revealed fragment's toolbar title comes from the arguments it was added
                    // with: TITLE for the editor and results, SOUND_NAME for a sound.
                    setToolbarOptionsBack(args.getString(TITLE));
                }
                else if (classname.equals("SoundFragment"))
                {
                    mSoundFragment = (SoundFragment)f;

                    Bundle args = mSoundFragment.getArguments();

                    setToolbarOptionsClose(args.getString(SOUND_NAME));

                    // The SoundFragment got no updates while hidden, so it is given the current
                    // state and sound now.
                    mSoundFragment.playerStateChanged(mPlayerState, mCurrentSound);
                }
                else if (classname.equals("ResultFragment"))
                {
                    mResultFragment = (ResultFragment)f;

                    Bundle args = mResultFragment.getArguments();

                    setToolbarOptionsBack(args.getString(TITLE));
                }
                else
                {
                    // Any other class means the root FilterFragment is showing again, so the app
                    // name and drawer icon return.
                    mResultFragment = new ResultFragment();
                    mFilterFragment = (FilterFragment)f;
                    mToolbar.setTitle(getApplicationContext().getString(R.string.appName));
                    mToggle.setDrawerIndicatorEnabled(true);
                }
            }
            else
            {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        Log.d("Toggle", "PostCreate");
        // Matches the drawer icon to the drawer's restored open or closed state once the activity
        // has finished creating.
        mToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        Log.d("Toggle", "ConfigurationChanged");
        mToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Handles drawer menu taps; every item closes the drawer afterwards and the tap is reported as
     * handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.nav_log:
                // Item 0's title is the login state: mLogin opens the LoginFragment in mode 5,
                // otherwise MainService request 8 logs out and the callback reports the result.
                if (item.getTitle().toString().equals(mLogin))
                {
                    Bundle args = new Bundle();
                    args.putInt("com.norvavik.freesound.EXTRA_MODE", 5);
                    changeFragment(mLoginFragment, LOGIN, args);
                }
                else
                {
                    mReceiver2 = new SafeResultReceiver(new Handler());
                    mReceiver2.setReceiver((resultCode, resultData) ->
                    {
                        Boolean success = resultData.getBoolean("com.norvavik.freesound.EXTRA_RESULT");
                        if (success)
                        {
                            // On success the menu title, the LOGIN flag and the header return to
                            // logged-out form; the stored username and avatar are kept.
                            mNavigationView.getMenu().getItem(0).setTitle(mLogin);
                            mSettings.edit().putBoolean(LOGIN, false).apply();
                            mDrawerHeaderLayout.setVisibility(View.GONE);
                            Toast.makeText(getApplicationContext(),
                                "Logout success", Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Toast.makeText(getApplicationContext(),
                                "Logout failed", Toast.LENGTH_LONG).show();
                        }
                    });

                    startService(new Intent(this, MainService.class)
                        .setAction("com.norvavik.freesound.CMD_EXEC")
                        .putExtra("com.norvavik.freesound.EXTRA_RECEIVER", mReceiver2)
                        .putExtra("com.norvavik.freesound.EXTRA_ID", 8));
                }

                break;

            case R.id.nav_bookmarks:
                String name = mNavigationView.getMenu().getItem(0).getTitle().toString();

                // When logged out the LoginFragment opens in mode 12; otherwise the bookmarks
                // search runs in mode 3 for the stored username.
                if (name.equals(mLogin))
                {
                    Bundle args = new Bundle();
                    args.putInt("com.norvavik.freesound.EXTRA_MODE", 12);
                    changeFragment(mLoginFragment, LOGIN, args);
                }
                else
                    onSearch(BOOKMARKS, mSettings.getString(USERNAME, ""), 3);
                break;

            case R.id.nav_settings:
                changeFragment(mSettingsFragment, SETTINGS, null);
                EasyTracker.send(MainActivity.this, "menu", "view", "Settings");
                break;

            // These items open external pages or store listings through goToUrl.
            case R.id.nav_follow_facebook:
                goToUrl("https://www.facebook.com/sampledev");
                break;

            case R.id.nav_follow_twitter:
                goToUrl("https://twitter.com/sampledev");
                break;

            case R.id.nav_more_sounds:
                goToUrl("market://search?q=pub:Sampledev+Studio");
                break;

            case R.id.nav_site:
                goToUrl("https://sampledev.example/");
                break;
        }

        mDrawerLayout.closeDrawers();
        return true;
    }

    // permissions
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults)
    {
        // Only request code 1, the code the snackbar action uses, is handled, and only
        // grantResults[0] decides; an empty array counts as denied.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1)
        {
            onPermissionsGranted(grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED, permissions);
        }
    }

    /**
     * A denial shows an indefinite snackbar whose action asks again for the same permissions under
     * code 1, so the answer comes back here; a grant does nothing further.
     */
    private void onPermissionsGranted(boolean granted, final String[] permissions)
    {
        if (!granted)
        {
            View.OnClickListener listener = view ->
            {
                ActivityCompat.requestPermissions(MainActivity.this,
                    permissions, 1);
                // The snackbar is dropped so onBackPressed no longer treats it as shown.
                mSnackbar.dismiss();
                mSnackbar = null;
            };

            mSnackbar = Snackbar.make(
                findViewById(R.id.frgmCont),
                R.string.permissions_denied,
                Snackbar.LENGTH_INDEFINITE);
            mSnackbar.setAction(R.string.ask_permissions, listener).show();
        }
    }

    /**
     * Opens the address in whatever activity handles it; if none does, startActivity throws, the
     * catch prints it and the tracking event is skipped.
     */
    private void goToUrl(String url)
    {
        try
        {
            Uri uriUrl = Uri.parse(url);
            startActivity(new Intent(Intent.ACTION_VIEW, uriUrl));
            EasyTracker.send(MainActivity.this,
                "menu", "link", url);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Both toolbar modes disable the drawer indicator so a tap on the icon reaches onBackPressed;
     * they differ only in the icon drawn.
     */
    public void setToolbarOptionsClose(String title)
    {
        mToggle.setDrawerIndicatorEnabled(false);
        mToolbar.setTitle(title);
        mToolbar.setNavigationIcon(R.drawable.close);
        mToolbar.setNavigationContentDescription(R.string.content_back);
    }

    public void setToolbarOptionsBack(String title)
    {
        mToggle.setDrawerIndicatorEnabled(false);
        mToolbar.setTitle(title);
        mToolbar.setNavigationIcon(R.drawable.back);
        mToolbar.setNavigationContentDescription(R.string.content_back);
    }

    /**
     * Shows a fragment on top of the current one: hides the visible fragment, adds f under a tag
     * taken from its class and records a back-stack entry. SoundFragment and any unmatched class
     * get a fresh instance in place of f, so only its class matters; Login, SearchEditor and
     * Settings reuse the instance passed. Example: onOpenSound(42, "Rain") adds a new
     * SoundFragment tagged "SoundFragment" with title "Rain" and the close icon; back pops it and
     * onBackPressed restores the title from its SOUND_NAME argument.
     */
    public void changeFragment(Fragment f, String title, Bundle args)
    {
        FragmentManager fm = getSupportFragmentManager();
        String tag = "";

        // Fragment.toString() starts with the simple class name followed by "{"
        String classname = f.toString();
        classname = classname.substring(0, classname.indexOf("{"));
        FragmentTransaction ft = fm.beginTransaction();

        Fragment visibleFragment = getVisibleFragment();
        ft.hide(visibleFragment);

        switch (classname)
        {
            case "SoundFragment":
                tag = "SoundFragment";
                mSoundFragment = new SoundFragment();
                f = mSoundFragment;
                setToolbarOptionsClose(title);
                break;
            case "LoginFragment":
                tag = "LoginFragment";
                // Login and Settings lock the drawer shut until onBackPressed unlocks it.
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                setToolbarOptionsClose(title);
                break;
            case "SearchEditorFragment":
                tag = "SearchEditorFragment";
                setToolbarOptionsBack(title);
                break;
            case "SettingsFragment":
                tag = "SettingsFragment";
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                setToolbarOptionsClose(title);
                break;
            // onSearch passes a ResultFragment and lands here, getting a new ResultFragment with
            // the back icon.
            default:
                tag = "ResultFragment";
                mResultFragment = new ResultFragment();
                f = mResultFragment;
                setToolbarOptionsBack(title);
                break;
        }

        // Null args, as from the settings item, leave the fragment with no arguments.
        f.setArguments(args);
        ft.add(R.id.frgmCont, f, tag);
        // One entry per call, which onBackPressed counts to decide whether back pops or leaves.
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Returns the first fragment in the manager's list that is added, shown and has a visible
     * view, or null when none is.
     */
    public Fragment getVisibleFragment()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();

        for (Fragment fragment : fragments)
        {
            if (fragment != null && fragment.isVisible())
                return fragment;
        }
        return null;
    }

    /**
     * The mode is stored under "ResultFragment Mode", and changeFragment adds a fresh
     * ResultFragment with these arguments.
     */
    @Override
    public void onSearch(String title, String data, int mode)
    {
        Log.d("ClickFilter", "SelectFilter");
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(DATA, data);
        args.putInt("ResultFragment Mode", mode);
        changeFragment(mResultFragment, title, args);
    }

    /**
     * A SearchEditorFragment the manager still holds is reused; an empty name and id 0 mark a new
     * filter.
     */
    @Override
    public void onAddFilter()
    {
        Log.d("ClickFilter", "FAB");

        mSearchEditorFragment = (SearchEditorFragment)getSupportFragmentManager()
            .findFragmentByTag("SearchEditorFragment");
        if (null == mSearchEditorFragment)
            mSearchEditorFragment = new SearchEditorFragment();
        Bundle args = new Bundle();
        args.putString(FILTER_NAME, "");
        args.putInt(ID, 0);
        args.putString(TITLE, ADD);
        changeFragment(mSearchEditorFragment, ADD, args);
    }

    /**
     * Opens the editor with the filter's id and current data under the EDIT title.
     */
    @Override
    public void onEditFilter(int id, String data)
    {
        Log.d("ClickFilter", "SelectEditFilter");
        Bundle args = new Bundle();
        args.putString(FILTER_NAME, data);
        args.putInt(ID, id);
        args.putString(TITLE, EDIT);
        changeFragment(mSearchEditorFragment, EDIT, args);
    }

    /**
     * Passing the current sound and state lets the new SoundFragment show playback correctly
     * before the next state change.
     */
    @Override
    public void onOpenSound(int id, String name)
    {
        Bundle args = new Bundle();
        args.putInt(ID, id);
        args.putString(SOUND_NAME, name);
        args.putString(CURRENT_SOUND, mCurrentSound);
        args.putInt(STATE, mPlayerState);
        changeFragment(mSoundFragment, name, args);
    }

    /**
     * Polling is removed first so the runnable never reads a released player; reset, release or a
     * null player may throw, and the field is cleared either way.
     */
    private void closeMediaPlayer()
    {
        mHandler.removeCallbacks(mPlayerRunnable);

        try
        {
            mMediaPlayer.reset();
            mMediaPlayer.release();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        mMediaPlayer = null;
    }

    /**
     * STOP clears mCurrentSound, so a later tap on the same path counts as a new preview.
     */
    private void setPlayerState(int state)
    {
        mPlayerState = state;

        if (state == PlayerState.STOP)
            mCurrentSound = "";

        if (mSoundFragment != null && mSoundFragment.isVisible())
            mSoundFragment.playerStateChanged(mPlayerState, mCurrentSound);
    }

    /**
     * Toggles the preview for path. Same path while loading: ignored. Same path playing: stopped
     * and released. Anything else: the old player is released and a new one prepares path
     * asynchronously. Example: tapping A gives LOADING then PLAY; tapping A again gives STOP;
     * tapping B while A plays releases A and loads B.
     */
    @Override
    public void onPlayPreview(String path)
    {
        // Ignore while the same sound is still being prepared
        if (path.equals(mCurrentSound) && mPlayerState == PlayerState.LOADING)
        {
            return;
        }

        // Stop if the same sound is playing
        if (mCurrentSound.equals(path) && mPlayerState != PlayerState.STOP)
        {
            setPlayerState(PlayerState.STOP);
            closeMediaPlayer();
        }
        else
        {
            if (mMediaPlayer != null)
                closeMediaPlayer();

            try
            {
                // mCurrentSound is set before the state so the fragment is told LOADING together
                // with the new path.
                mCurrentSound = path;
                setPlayerState(PlayerState.LOADING);
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setDataSource(path);
                mMediaPlayer.prepareAsync();
                // Listeners are set after prepareAsync but before this method returns; the player
                // was created on the main thread, which delivers its callbacks, so none can fire
                // before they are attached.
                mMediaPlayer.setOnPreparedListener(mp ->
                {
                    mp.start();
                    setPlayerState(PlayerState.PLAY);
                    // Polling starts only once playback has begun.
                    mHandler.postDelayed(mPlayerRunnable, POLLING_TIME);
                });
                mMediaPlayer.setOnCompletionListener(mp ->
                {
                    // Finishing playback returns to STOP, which clears mCurrentSound, and releases
                    // the player.
                    setPlayerState(PlayerState.STOP);
                    closeMediaPlayer();
                });

                mMediaPlayer.setOnSeekCompleteListener(mp ->
                {
                    // Pushes the new position at once instead of waiting for the next poll.
                    int position = mp.getCurrentPosition();

                    if (mSoundFragment != null && mSoundFragment.isVisible())
                        mSoundFragment.playerPositionChanged(position, mCurrentSound);
                });
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // A preview that can't be set stops and releases the player, as at its end.
                setPlayerState(PlayerState.STOP);
                closeMediaPlayer();
            }
        }
    }

    /**
     * Ignored while stopped. The value times 1000, truncated to int, goes to seekTo as
     * milliseconds: 2.5 gives 2500.
     */
    @Override
    public void onPlayPosition(float percent)
    {
        if (mPlayerState == PlayerState.STOP) return;

        try
        {
            Log.d("-- onPlayPosition: ", percent);
            mMediaPlayer.seekTo((int)(percent * 1000));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Download, bookmark and pack actions all go through the LoginFragment, with the mode under
     * EXTRA_MODE and the item's id or name: 7 here, 10 for a bookmark, 9 for a pack.
     */
    @Override
    public void onDownloadClick(int id, String name)
    {
        Bundle args = new Bundle();
        args.putInt(ID, id);
        args.putString(SOUND_NAME, name);
        args.putInt("com.norvavik.freesound.EXTRA_MODE", 7);
        changeFragment(mLoginFragment, LOGIN, args);
    }

    @Override
    public void onAddBookmark(int id)
    {
        Bundle args = new Bundle();
        args.putInt(ID, id);
        args.putInt("com.norvavik.freesound.EXTRA_MODE", 10);
        changeFragment(mLoginFragment, LOGIN, args);
    }

    @Override
    public void onDownloadPackClick(String name)
    {
        Bundle args = new Bundle();
        args.putString(SOUND_NAME, name);
        args.putInt("com.norvavik.freesound.EXTRA_MODE", 9);
        changeFragment(mLoginFragment, LOGIN, args);
    }

    /**
     * An empty url hides the avatar; otherwise Picasso loads it asynchronously and the view is
     * shown on success or hidden on error.
     */
    private void loadAvatar(String url)
    {
        if (url.equals(""))
        {
            mIVAvatar.setVisibility(View.GONE);
        }
        else
        {
            Picasso.with(this).load(url).into(mIVAvatar, new Callback()
            {
                @Override
                public void onSuccess()
                {
                    mIVAvatar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError()
                {
                    mIVAvatar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Called with a login result. Success stores LOGIN, username and avatar, updates the drawer,
     * pops the login fragment through onBackPressed and may open the bookmarks list. Failure pops
     * it too and shows the status and detail messages.
     */
    @Override
    public void onAuth(Boolean auth, String username, String avatar,
        Boolean showBookmarks, String status, String detail)
    {
        if (auth)
        {
            mSettings.edit()
                .putBoolean(LOGIN, true)
                .putString(USERNAME, username)
                .putString(AVATAR, avatar)
                .apply();

            mNavigationView.getMenu().getItem(0).setTitle(mLogout);
            mDrawerHeaderLayout.setVisibility(View.VISIBLE);
            mTVUsername.setText(mHello + " " + username);

            loadAvatar(avatar);
            // The login fragment locked the drawer shut, so this reaches the back-stack pop;
            // popping before any bookmarks search stacks the results above the fragment that was
            // under the login.
            onBackPressed();

            Toast.makeText(getApplicationContext(),
                R.string.auth_success, Toast.LENGTH_LONG).show();

            if (showBookmarks)
                onSearch(BOOKMARKS, username, 3);
        }
        else
        {
            onBackPressed();
            // With no status the plain failure text is shown; otherwise status is placed into the
            // formatted message. A non-empty detail follows as a second toast.
            if (status == null || status.isEmpty())
            {
                Toast.makeText(getApplicationContext(),
                    R.string.auth_failed, Toast.LENGTH_LONG).show();
            }
            else
            {
                status = getString(R.string.auth_failed_with_status, status);
                Toast.makeText(getApplicationContext(),
                    status, Toast.LENGTH_LONG).show();
            }

            if (detail != null && !detail.isEmpty())
            {
                Toast.makeText(getApplicationContext(),
                    detail, Toast.LENGTH_LONG).show();
            }
        }
    }
}
