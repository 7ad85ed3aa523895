/*
 * Shows the details of one sound. It first asks MainService for the sound and displays a pending
 * layout until a result arrives through a SafeResultReceiver. Result code 4 carries the sound
 * text, which is parsed into a Sound, and refreshSound then replaces the pending layout with the
 * full detail view. Download, pack download and bookmark buttons send commands 7, 9 and 10 back to
 * the service. When a reply has EXTRA_IS_AUTH false, the action is passed on to the hosting
 * activity's OnMainController, which also handles searches and preview playback. That controller
 * reports playback back through playerStateChanged and playerPositionChanged. Those calls drive
 * the Preview button, the position marker and the rewind base in mState and mLastPosition.
 */
package com.norvavik.freesound;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.norvavik.utils.Log;
import com.norvavik.utils.PlayerState;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.Locale;

import org.valmevan.api.SearchQuery;
import org.valmevan.api.Sound;

public class SoundFragment extends Fragment implements SafeResultReceiver.Receiver {
    static final String TAG = "SoundFragment";

    ViewGroup mViewGroup;
    Button mBtnDownload, mBtnAddBookmark, mBtnDownloadPack, mBtnUserSounds, mBtnPackSounds,
        mBtnSimilarSounds, mBtnPreview;
    SharedPreferences mSettings;
    Sound mSound;
    Typeface mRobotoLight;
    TextView mTextPosition, mTVDesc;
    /**
     * mDescription holds the full text and mDescriptionCut the shortened one; tapping the
     * description swaps between them.
     */
    String mDescription, mDescriptionCut;
    private boolean mDescriptionExpanded = false;
    private boolean mImageVisible = false;
    /**
     * Stays "" until refreshSound picks a preview, so the comparisons with currentSound fail until
     * then.
     */
    String mPreviewUrl = "";
    /**
     * Last player state given to playerStateChanged: STOP resets the preview, PLAY enables seeking
     * and rewinding, LOADING shows loading.
     */
    int mState = PlayerState.STOP;
    /**
     * Playback position in whole seconds, set from position reports and rewinds and reset to 0 on
     * STOP; rewind offsets are added to it.
     */
    long mLastPosition=0;

    OnMainController mMainController;
    SafeResultReceiver mReceiver;
    ConnectivityManager mCm;
    MediaImageView mIVMusic;
    AccessibilityManager mAm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the pending layout with no parent; refreshSound later clears it and inflates
        // the sound layout into the same group.
        mViewGroup = (ViewGroup) inflater.inflate(R.layout.pending, null);
        setHasOptionsMenu(true);
        return mViewGroup;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // The host activity must implement OnMainController; any other host fails here with a
            // message naming that activity.
            mMainController = (OnMainController) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement OnMainController");
        }
        mAm = (AccessibilityManager)getActivity().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Keeps this instance, along with its receiver and loaded Sound, across configuration
        // changes of the activity.
        setRetainInstance(true);
        mRobotoLight = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
        mSettings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        mReceiver = new SafeResultReceiver(new Handler());
        mReceiver.setReceiver(this);
        int id = getArguments().getInt("Id");
        // Command 3 asks the service for the sound whose id came in the "Id" argument; the reply
        // comes back to onReceiveResult with code 4.
        Intent intent = new Intent(getActivity(), MainService.class)
                .setAction("com.norvavik.freesound.CMD_EXEC")
                .putExtra("com.norvavik.freesound.EXTRA_ID", 3)
                .putExtra("com.norvavik.freesound.EXTRA_RECEIVER", mReceiver)
                .putExtra("com.norvavik.freesound.EXTRA_SOUND_ID", id);
        getActivity().startService(intent);

        mCm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Read once here; it decides whether refreshSound loads the image and whether position
        // reports move the image marker.
        mImageVisible = mSettings.getBoolean(getString(R.string.load_image), true);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle data) {
        String text;
        Log.d("-- code: ", resultCode, " data: ", data);
        // Codes 7, 9 and 10 answer the download, pack download and bookmark commands sent by the
        // click listener. Only a reply with EXTRA_IS_AUTH false hands the action to the
        // controller. Code 11 shows the service's detail text as a toast, and other codes are
        // ignored.
        switch (resultCode) {
            case 4:
                text = data.getString("com.norvavik.freesound.EXTRA_RESULT");
                mSound = new Sound(text);
                refreshSound();
                break;
            case 9:
                if (!data.getBoolean("com.norvavik.freesound.EXTRA_IS_AUTH"))
                    mMainController.onDownloadPackClick(mSound.pack());
                break;
            case 7:
                if (!data.getBoolean("com.norvavik.freesound.EXTRA_IS_AUTH")) {
                    int id = data.getInt("com.norvavik.freesound.EXTRA_SOUND_ID");
                    String name = data.getString("com.norvavik.freesound.EXTRA_SOUND_NAME");
                    mMainController.onDownloadClick(id, name);
                }
                break;
            case 11:
                text = data.getString("com.norvavik.freesound.EXTRA_DETAIL");
                Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
                break;
            case 10:
                if (!data.getBoolean("com.norvavik.freesound.EXTRA_IS_AUTH"))
                    mMainController.onAddBookmark(mSound.id());
                break;
            default:
                break;
        }
    }

    private void refreshSound() {
        // Leaves the pending layout in place if the fragment is not visible or the sound is
        // invalid, even though mSound is already stored.
        if (!isVisible() || !mSound.isValid()) {
            Log.d("-- refreshSound invisible");
            return;
        }

        // Yields the duration in minutes with the seconds rounded to two decimals. For example
        // 90.5 s gives 9050, and 9050 / 6000 is about 1.508, which fills the accessibility
        // descriptions below.
        float roundedDuration = Math.round(mSound.duration() * 100);
        // 100 cut from duration and 60 - from minutes
        final float oneSecondInViewFraction = roundedDuration/ 6000;

        // Remove the "pending" view and its contents.
        mViewGroup.removeAllViewsInLayout();

        // Inflate the "Sound info" text view into the view group.
        getActivity().getLayoutInflater().inflate(R.layout.sound, mViewGroup);

        String imageUrl;
        // Chooses image and preview quality from the network, and falls back to the other
        // quality's preview when the chosen one is empty.
        if (isHQ()) {
            imageUrl = mSound.imageHQ();
            mPreviewUrl = mSound.previewHQ();
            if (mPreviewUrl.isEmpty()) mPreviewUrl = mSound.previewLQ();
        } else {
            imageUrl = mSound.imageLQ();
            mPreviewUrl = mSound.previewLQ();
            if (mPreviewUrl.isEmpty()) mPreviewUrl = mSound.previewHQ();
        }

        mIVMusic = mViewGroup.findViewById(R.id.imageSound);
        final ProgressBar progressBar = mViewGroup.findViewById(R.id.loading);
        if (mImageVisible) {
            mViewGroup.findViewById(R.id.imageFrame).setVisibility(View.VISIBLE);
            // The progress bar is hidden only on a successful load; on an error it stays visible.
            Picasso.with(getActivity()).load(imageUrl).into(mIVMusic, new Callback() {
                @Override
                public void onSuccess() {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                }
            });
        }

        View rewindButtons = mViewGroup.findViewById(R.id.rewindButtons);
        // Rewind buttons appear only while accessibility is enabled. Each pair gets a listener
        // only if the sound is longer than its step (10 s, 60 s or 600 s), so shorter sounds show
        // buttons that do nothing.
        if (mAm.isEnabled()) {
            rewindButtons.setVisibility(View.VISIBLE);
            if (mSound.duration() > 10) {
                mViewGroup.findViewById(R.id.back10s).setOnClickListener(mOnButtonClickListener);
                mViewGroup.findViewById(R.id.forward10s).setOnClickListener(mOnButtonClickListener);
            }
            if (mSound.duration() > 60) {
                mViewGroup.findViewById(R.id.back60s).setOnClickListener(mOnButtonClickListener);
                mViewGroup.findViewById(R.id.forward60s).setOnClickListener(mOnButtonClickListener);
            }
            if (mSound.duration() > 600) {
                mViewGroup.findViewById(R.id.back10m).setOnClickListener(mOnButtonClickListener);
                mViewGroup.findViewById(R.id.forward10m).setOnClickListener(mOnButtonClickListener);
            }
            mIVMusic.setContentDescription(getString(R.string.content_duration, oneSecondInViewFraction));
        }

        mBtnPreview = mViewGroup.findViewById(R.id.btnPreview);
        mBtnPreview.setTypeface(mRobotoLight);
        mBtnPreview.setOnClickListener(mOnButtonClickListener);

        Bundle arg = getArguments();
        // Restores the Preview button and the marker from the player state and current sound
        // passed in the arguments, so a sound that is already playing shows Stop.
        playerStateChanged(arg.getInt("State"), arg.getString("Current sound"));

        mBtnDownload = mViewGroup.findViewById(R.id.btnDownload);
        mBtnDownload.setTypeface(mRobotoLight);
        mBtnDownload.setOnClickListener(mOnButtonClickListener);

        // User
        TextView text = mViewGroup.findViewById(R.id.tVusername);
        String username = mSound.username();
        text.setTypeface(mRobotoLight);
        text.setText(username);

        // Licence
        text = mViewGroup.findViewById(R.id.tVlicense);
        text.setTypeface(mRobotoLight);
        String license = mSound.license();
        if (license != null) {
            String licenses[] = getResources().getStringArray(R.array.license);
            String licenseUrls[] = getResources().getStringArray(R.array.license_site);
            // Compares the license against entries 1 to 4 of the license_site array and shows the
            // label at the same index of the license array. Entry 0 is never compared, and any
            // other value is shown as it is.
            if (license.equals(licenseUrls[1]))
                text.setText(licenses[1]);
            else if (license.equals(licenseUrls[2]))
                text.setText(licenses[2]);
            else if (license.equals(licenseUrls[3]))
                text.setText(licenses[3]);
            else if (license.equals(licenseUrls[4]))
                text.setText(licenses[4]);
            else
                text.setText(mSound.license());
        }

        // Type
        text = mViewGroup.findViewById(R.id.tVtype);
        text.setTypeface(mRobotoLight);
        text.setText(mSound.filetype().toUpperCase(Locale.US));

        // File size
        text = mViewGroup.findViewById(R.id.tVfilesize);
        text.setTypeface(mRobotoLight);
        // Divides the byte count by 10000 and then by 100 to get decimal megabytes, for example
        // 2,500,000 bytes gives 2.50 MB.
        float number = mSound.filesize() / 10000 / 100f;
        text.setText(String.format(Locale.US, "%.02f MB", number));

        // Duration
        String duration = formatDuration(mSound.duration());
        text = mViewGroup.findViewById(R.id.tVduration);
        text.setTypeface(mRobotoLight);
        text.setText(duration);

        mTextPosition = mViewGroup.findViewById(R.id.textPosition);
        mTextPosition.setText(duration);
        mTextPosition.setContentDescription(getString(R.string.content_duration, oneSecondInViewFraction));

        mBtnPreview.setContentDescription(getString(R.string.content_preview, oneSecondInViewFraction));
        // Samplerate
        text = mViewGroup.findViewById(R.id.tVsamplerate);
        text.setTypeface(mRobotoLight);
        text.setText(String.format("%.0f Hz", mSound.sampleRate()));

        // Channels
        text = mViewGroup.findViewById(R.id.tVchannels_depth);
        text.setTypeface(mRobotoLight);
        text.setText(String.format("%d/%d", mSound.channels(), mSound.depth()));

        // Downloads
        text = mViewGroup.findViewById(R.id.tVdownloads);
        text.setTypeface(mRobotoLight);
        text.setText(String.valueOf(mSound.downloads()));

        // Rating
        text = mViewGroup.findViewById(R.id.tVrating);
        text.setTypeface(mRobotoLight);
        text.setText(String.format(Locale.US, "%.02f/%d", mSound.rating(), mSound.numRatings()));

        // Created
        text = mViewGroup.findViewById(R.id.tVcreated);
        text.setTypeface(mRobotoLight);
        text.setText(mSound.created().replace('T', ' '));

        // Description
        mTVDesc = mViewGroup.findViewById(R.id.tVDescription);
        mTVDesc.setTypeface(mRobotoLight);
        mDescriptionCut = mDescription = mSound.description();
        // Descriptions of 100 or more characters are cut to their first 100 characters followed by
        // an ellipsis.
        if (mDescription.length() >= 100) {
            mDescriptionCut = mDescriptionCut.substring(0, 100) + '\u2026';
        }

        mTVDesc.setText(mDescriptionCut);
        mTVDesc.setOnClickListener(v -> {
            if (!mDescriptionExpanded) {
                mTVDesc.setText(mDescription);
                mDescriptionExpanded = true;
            } else {
                mTVDesc.setText(mDescriptionCut);
                mDescriptionExpanded = false;
            }
        });

        // User sounds
        mBtnUserSounds = mViewGroup.findViewById(R.id.btnUserSounds);
        mBtnUserSounds.setText(getString(R.string.user_sounds, username));
        mBtnUserSounds.setTypeface(mRobotoLight);
        mBtnUserSounds.setOnClickListener(mOnButtonClickListener);

        // User pack
        mBtnPackSounds = mViewGroup.findViewById(R.id.btnPackSounds);
        String pack = mSound.pack();
        // A pack counts as present only if it is non-null, non-empty and not the literal text
        // "null"; otherwise both pack buttons keep their layout visibility and get no listener.
        boolean packExists = pack != null && pack.length() > 0 && !pack.equals("null");
        if (packExists) {
            mBtnPackSounds.setVisibility(View.VISIBLE);
            mBtnPackSounds.setTypeface(mRobotoLight);
            mBtnPackSounds.setOnClickListener(mOnButtonClickListener);
        }

        // Download pack
        mBtnDownloadPack = mViewGroup.findViewById(R.id.btnDownloadPack);
        if (packExists) {
            mBtnDownloadPack.setVisibility(View.VISIBLE);
            mBtnDownloadPack.setTypeface(mRobotoLight);
            mBtnDownloadPack.setOnClickListener(mOnButtonClickListener);
        }

        // Similar sounds
        mBtnSimilarSounds = mViewGroup.findViewById(R.id.btnSimilarSounds);
        String similar = mSound.similarSounds();
        if ((similar != null) && (similar.length() > 0) && !similar.equals("null")) {
            mBtnSimilarSounds.setVisibility(View.VISIBLE);
            mBtnSimilarSounds.setTypeface(mRobotoLight);
            mBtnSimilarSounds.setOnClickListener(mOnButtonClickListener);
        }

        // Add to bookmarks
        mBtnAddBookmark = mViewGroup.findViewById(R.id.btnAddBookmark);
        mBtnAddBookmark.setTypeface(mRobotoLight);
        mBtnAddBookmark.setOnClickListener(mOnButtonClickListener);
    }

    /**
     * The service intent is built up front, and only the download, pack download and bookmark
     * cases give it an EXTRA_ID command. The download cases return early, without starting the
     * service, when storage permission is missing. Every other case still reaches startService.
     */
    final View.OnClickListener mOnButtonClickListener = view -> {
        Intent intent = new Intent(getActivity(), MainService.class)
                .setAction("com.norvavik.freesound.CMD_EXEC")
                .putExtra("com.norvavik.freesound.EXTRA_RECEIVER", mReceiver);
        switch (view.getId()) {
            case R.id.btnDownloadPack:
                if (!checkPermissions()) return;
                intent.putExtra("com.norvavik.freesound.EXTRA_ID", 9);
                intent.putExtra("com.norvavik.freesound.EXTRA_PACK", mSound.pack());
                break;
            case R.id.btnDownload:
                if (!checkPermissions()) return;
                intent.putExtra("com.norvavik.freesound.EXTRA_ID", 7);
                intent.putExtra("com.norvavik.freesound.EXTRA_SOUND_ID", mSound.id());
                intent.putExtra("com.norvavik.freesound.EXTRA_SOUND_NAME", getSoundName());
                break;
            case R.id.btnPackSounds:
                String query = getString(R.string.pack_of, nameFix(mSound.name()));
                // The last argument tells the controller the kind of search: 1 for a pack, 0 for a
                // user's sounds and 2 for similar sounds.
                mMainController.onSearch(query, mSound.pack(), 1);
                break;
            case R.id.btnUserSounds:
                SearchQuery sq = new SearchQuery();
                sq.setUserName(mSound.username());
                query = getString(R.string.sounds_from, mSound.username());
                mMainController.onSearch(query, sq.toString(), 0);
                break;
            case R.id.btnAddBookmark:
                intent.putExtra("com.norvavik.freesound.EXTRA_ID", 10);
                intent.putExtra("com.norvavik.freesound.EXTRA_SOUND_ID", mSound.id());
                break;
            case R.id.btnPreview:
                mMainController.onPlayPreview(mPreviewUrl);
                break;
            case R.id.btnSimilarSounds:
                query = getString(R.string.similar_to, nameFix(mSound.name()));
                mMainController.onSearch(query, mSound.similarSounds(), 2);
                break;
            // rewind buttons click
            case R.id.back10s:
                rewind(-10);
                break;
            case R.id.forward10s:
                rewind(10);
                break;
            case R.id.back60s:
                rewind(-60);
                break;
            case R.id.forward60s:
                rewind(60);
                break;
            case R.id.back10m:
                rewind(-600);
                break;
            case R.id.forward10m:
                rewind(600);
                break;
        }
        getActivity().startService(intent);
    };

    private void rewind(int sec) {
        Log.d("-- rewind: ", sec);
        // Only acts while playing (PLAY). Targets below 0 are clamped to 0, and targets at or
        // past the end are ignored.
        if (mState != PlayerState.PLAY) return;

        long pos = mLastPosition + sec;
        if (pos < 0) pos = 0;
        // The duration is cut to whole seconds, so for a 12.8 s sound a target of 12 is ignored.
        // For example mLastPosition 5 with rewind(-10) plays from 0.
        if (pos < (long) mSound.duration()) {
            mLastPosition = pos;
            mMainController.onPlayPosition(pos);
            Log.d("-- rewind: mLastPosition = ", mLastPosition);
        }
    }

    /**
     * Below API 29 a missing WRITE_EXTERNAL_STORAGE grant starts a request with code 1 and returns
     * false. The current click is then dropped, and the user has to tap again once the permission
     * is granted.
     */
    private boolean checkPermissions() {
        // no storage permission is requested on API 29+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }
        int perm = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (perm == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(requireActivity(),
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        return false;
    }

    /**
     * Joins the cleaned name, the username with spaces turned into hyphens, the id and the file
     * type. For example "Rain loop.wav" by user "a b" with id 42 and type wav gives
     * "Rain-loop__a-b__42.wav".
     */
    private String getSoundName() {
        return String.format("%s__%s__%d.%s", nameFix(mSound.name()),
                mSound.username().replace(" ", "-"), mSound.id(), mSound.filetype());
    }

    /**
     * Drops everything from the last dot on and turns spaces into hyphens, for example "my
     * take.01.wav" becomes "my-take.01". A name without a dot only has its spaces replaced.
     */
    private String nameFix(String name) {
        int index = name.lastIndexOf(".");
        if (index != -1) name = name.substring(0, index);

        return name.replace(" ", "-");
    }

    /**
     * With no active network the low-quality preview is used. By default high quality is used only
     * over Wi-Fi, since the Wi-Fi preference defaults to true and the mobile one to false.
     */
    private boolean isHQ() {
        boolean hqOverWiFi = mSettings.getBoolean(getString(R.string.preview_wifi), true);
        boolean hqOverData = mSettings.getBoolean(getString(R.string.preview_data), false);
        NetworkInfo ni = mCm.getActiveNetworkInfo();
        if (ni == null) return false;

        return (ni.getType() == ConnectivityManager.TYPE_WIFI && hqOverWiFi) ||
                (ni.getType() == ConnectivityManager.TYPE_MOBILE && hqOverData);
    }

    public void playerStateChanged(int state, String currentSound) {
        // Calls made before refreshSound has built the view, or while the fragment is hidden, are
        // dropped entirely, so mState is not updated for them either.
        if (mBtnPreview == null || !isVisible())
            return;

        mState = state;
        switch (state) {
            case PlayerState.STOP:
                mBtnPreview.setText(R.string.preview);
                mIVMusic.setPosition(-1.f);
                mLastPosition = 0;
                break;
            case PlayerState.PLAY:
                // PLAY and LOADING change the button only when the player's current sound is this
                // fragment's preview. Only PLAY makes the image touchable for seeking.
                if (mPreviewUrl.equals(currentSound)) {
                    mBtnPreview.setText(R.string.stop);
                    mIVMusic.setOnTouchListener(mOnTouchListener);
                    mIVMusic.setPosition(0.f);
                }
                break;
            case PlayerState.LOADING:
                if (mPreviewUrl.equals(currentSound))
                    mBtnPreview.setText(R.string.loading);
                break;
            default:
                break;
        }
    }

    private final View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Seeking by touch is off while accessibility is enabled, and the rewind buttons are
            // used instead. The touch x divided by the view width, times the duration, gives the
            // seconds to play from: a touch at 150 of 300 px on a 20 s sound seeks to 10 s.
            // Returning false lets the event go on to other handlers.
            if(!mAm.isEnabled()) {
                int viewWidth = mIVMusic.getWidth();
                float fraction = event.getX() / viewWidth;
                float duration = mSound.duration();
                float posPlay = duration * fraction;
                Log.d("-- onTouch: ", posPlay, " / ", mSound.duration());
                mMainController.onPlayPosition(posPlay);
            }
            return false;
        }
    };

    /**
     * The position comes in milliseconds and is turned into a marker fraction and a countdown. For
     * a 30 s sound at 12,500 ms the marker is set to about 0.417, mLastPosition becomes 12 and the
     * text shows "0:17.500".
     */
    public void playerPositionChanged(int position, String currentSound) {
        if (mPreviewUrl.equals(currentSound) && mSound != null) {
            float duration = mSound.duration() * 1000;
            if (mImageVisible) mIVMusic.setPosition(position / duration);
            // Whole seconds, used as the base for rewinding
            mLastPosition = position / 1000;
            mTextPosition.setText(formatDuration((duration - position) / 1000));
        }
    }

    /**
     * Takes seconds and formats minutes, seconds and milliseconds, for example 125.25 gives
     * "2:05.250". The default locale is used, so the digits can vary by locale.
     */
    public static String formatDuration(float duration) {
        return String.format("%d:%02d.%03d", (int)(duration / 60), (int)(duration % 60),
                (int)((duration - (int)duration) * 1000));
    }
}
