package com.norvavik.freesound;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.valmevan.api.FreesoundClient;

/**
 * Signs the user in: the authorization page (DialogAuthorization) gives a code, MainService trades
 * it for a token and the user. EXTRA_MODE tells what waits for the sign-in: 5 nothing, 7 the
 * download of sound Id named Sound Name, 9 the download of the pack whose URL is Sound Name,
 * 10 the bookmark of sound Id, 12 the bookmarks list.
 */
public class LoginFragment extends Fragment implements DialogAuthorization.OnAuthorizationListener,
    SafeResultReceiver.Receiver {
    static final String TAG = "LoginFragment";

    OnMainController mMainController;
    SafeResultReceiver mReceiver;
    DialogAuthorization mDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pending, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mMainController = (OnMainController) getActivity();
        mReceiver = new SafeResultReceiver(new Handler());
        mReceiver.setReceiver(this);

        // A recreated activity restores the page that was open.
        if (savedInstanceState != null) {
            mDialog = (DialogAuthorization) getParentFragmentManager()
                .findFragmentByTag(DialogAuthorization.TAG);
            return;
        }
        mDialog = new DialogAuthorization();
        mDialog.setTargetFragment(this, 0);
        mDialog.show(getParentFragmentManager(), DialogAuthorization.TAG);
    }

    @Override
    public void onAuthorizationCode(String code) {
        mDialog.dismiss();
        getActivity().startService(new Intent(getActivity(), MainService.class)
            .setAction(MainService.CMD_EXEC)
            .putExtra(MainService.EXTRA_ID, 5)
            .putExtra(MainService.EXTRA_RECEIVER, mReceiver)
            .putExtra(MainService.EXTRA_CODE, code));
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle data) {
        if (!isAdded()) return;

        boolean auth = data.getBoolean(MainService.EXTRA_IS_AUTH);
        Bundle args = getArguments();
        int mode = args.getInt(MainService.EXTRA_MODE);

        // The action that waited is sent before onAuth closes this screen.
        if (auth && (mode == 7 || mode == 9 || mode == 10)) {
            getActivity().startService(new Intent(getActivity(), MainService.class)
                .setAction(MainService.CMD_EXEC)
                .putExtra(MainService.EXTRA_ID, mode)
                .putExtra(MainService.EXTRA_SOUND_ID, args.getInt(MainActivity.ID))
                .putExtra(MainService.EXTRA_SOUND_NAME, args.getString(MainActivity.SOUND_NAME))
                .putExtra(MainService.EXTRA_PACK, args.getString(MainActivity.SOUND_NAME)));
        }

        mMainController.onAuth(auth, data.getString(MainService.EXTRA_USERNAME),
            data.getString(MainService.EXTRA_AVATAR), mode == 12,
            data.getString(FreesoundClient.STATUS), data.getString(FreesoundClient.DETAIL));
    }
}
