/*
 * Builds the settings screen from a preference resource and manages the download folder setting
 * stored under the key PATH in default shared preferences. On first use the public Downloads
 * directory becomes the stored folder. Below API 29 a directory chooser dialog, retargeted at this
 * fragment, lets the user pick a folder; on API 29 and later the folder entry only shows the
 * Downloads name and taps do nothing. Other entries show the app version or open web and store
 * pages through ACTION_VIEW intents.
 */
package com.norvavik.freesound;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.norvavik.utils.DirectoryChooserFragment;
import com.norvavik.utils.Log;
import com.norvavik.utils.PreferenceFragment;

import java.io.File;

/**
 * Receives the chooser's callbacks through OnFragmentInteractionListener and rebuilds the dialog
 * after each pick.
 */
public class SettingsFragment extends PreferenceFragment implements DirectoryChooserFragment.OnFragmentInteractionListener {
    public static final String TAG = "SettingsFragment";
    public static final String PATH = "Path";
    public static final String PREFERNCES = "com.norvavik.freesound_preferences";

    private Preference mBtnFolder;
    DirectoryChooserFragment mDialog;
    SharedPreferences mSettings;

    /**
     * Only a RESULT_OK result is handled, and its data URI string goes through onSelectDirectory
     * just like a pick from the chooser.
     */
    ActivityResultLauncher<Intent> pickDirectoryLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    Log.d("-- data: ", data);
                    onSelectDirectory(data.getDataString());
                }
            });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.settings);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Uses the default shared preferences, so the folder set here is the one read elsewhere
        // through the same store.
        mSettings = PreferenceManager.getDefaultSharedPreferences(getContext());
        String path = mSettings.getString(PATH, null);

        // A missing value means first use, so the absolute public Downloads path is stored for
        // later runs.
        if (path == null) {
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            mSettings.edit().putString(PATH, path).apply();
        }
        // On API 29 and later only the displayed value and the chooser's start path change, to "/"
        // plus the Downloads directory name, while the stored preference stays untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            path = File.separator + Environment.DIRECTORY_DOWNLOADS;
        }

        mDialog = DirectoryChooserFragment.newInstance("New folder", path);
        // Points the dialog back at this fragment so a pick or cancel reaches onSelectDirectory or
        // onCancelChooser.
        mDialog.setTargetFragment(this, 0);

        mBtnFolder = findPreference("download_folder");
        mBtnFolder.setSummary(path);
        mBtnFolder.setOnPreferenceClickListener(preference -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Folder selection is not offered on API 29+
                return true;
            }

            mDialog.show(getActivity().getSupportFragmentManager(), "CURRENT_DIRECTORY");
            return true;
        });

        Preference pref = findPreference("version");
        // Formats the build's version name into the version string resource to make the entry's
        // title.
        pref.setTitle(getResources().getString(R.string.version, BuildConfig.VERSION_NAME));

        pref = findPreference(getString(R.string.site));
        pref.setOnPreferenceClickListener(preference -> {
            goToUrl("https://samplesoft.example/");
            return true;
        });

        pref = findPreference(getString(R.string.more_sounds));
        pref.setOnPreferenceClickListener(preference -> {
            goToUrl("market://search?q=pub:Samplesoft");
            return true;
        });

        pref = findPreference(getString(R.string.follow_facebook));
        pref.setOnPreferenceClickListener(preference -> {
            goToUrl("https://www.facebook.com/samplesoft");
            return true;
        });

        pref = findPreference(getString(R.string.follow_twitter));
        pref.setOnPreferenceClickListener(preference -> {
            goToUrl("https://twitter.com/samplesoft");
            return true;
        });
    }

    /**
     * Opens the address with whatever app handles ACTION_VIEW and reports the link tap through
     * EasyTracker. Any exception, for example when no app handles the market scheme, is caught and
     * printed, so a tap never crashes the screen.
     */
    private void goToUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            EasyTracker.send(getActivity(), "settings","link", url);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The summary shows the path exactly as received. Below API 29 a path inside the external
     * storage root is saved relative to it, e.g. "/storage/emulated/0/Music/x" as "Music/x" and
     * the root itself as "". Any other path, and on API 29 and later every path, is saved unchanged.
     */
    @Override
    public void onSelectDirectory(String path) {
        mBtnFolder.setSummary(path);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Closes the current dialog and creates a new one that starts at the picked path, so
            // the next tap opens where the user left off.
            mDialog.dismiss();
            mDialog = DirectoryChooserFragment.newInstance("New folder", path);
            mDialog.setTargetFragment(this, 0);
            String root = Environment.getExternalStorageDirectory().toString();
            // Adding "/" to both sides makes only whole path components match, so a root of
            // "/storage/emulated/0" does not match "/storage/emulated/01".
            if ((path + "/").startsWith(root + "/"))
                path = path.substring(Math.min(path.length(), root.length() + 1));
        }
        mSettings.edit().putString(PATH, path).apply();
        EasyTracker.send(getActivity(), "settings", "action", "select directory");
    }

    @Override
    public void onCancelChooser() {
        // Only closes the dialog, and the stored folder and summary stay as they were.
        mDialog.dismiss();
    }
}
