package com.norvavik.freesound;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import org.json.JSONObject;
import org.valmevan.api.SearchResult;
import org.valmevan.api.Sound;

/**
 * Lists the sounds of one search. Its arguments name the search: "ResultFragment Mode" 0 with
 * SearchQuery JSON as Data, 1 with a pack URL, 2 with a similar-sounds URL, 3 with the user whose
 * bookmarks are listed. MainService runs the search; until it replies the pending view shows.
 */
public class ResultFragment extends Fragment implements SafeResultReceiver.Receiver {
    static final String TAG = "ResultFragment";
    static final String MODE = "ResultFragment Mode";

    ViewGroup mViewGroup;
    OnMainController mMainController;
    SafeResultReceiver mReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mViewGroup = (ViewGroup) inflater.inflate(R.layout.pending, null);
        return mViewGroup;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mMainController = (OnMainController) getActivity();

        mReceiver = new SafeResultReceiver(new Handler());
        mReceiver.setReceiver(this);
        Bundle args = getArguments();
        getActivity().startService(new Intent(getActivity(), MainService.class)
            .setAction(MainService.CMD_EXEC)
            .putExtra(MainService.EXTRA_ID, 1)
            .putExtra(MainService.EXTRA_RECEIVER, mReceiver)
            .putExtra(MainService.EXTRA_MODE, args.getInt(MODE))
            .putExtra(MainService.EXTRA_DATA, args.getString(MainActivity.DATA)));
    }

    /**
     * Shows one row per sound of the reply, or the "nothing found" text for an empty or failed one.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle data) {
        // The reply can come after the screen was closed.
        if (!isAdded()) return;

        String text = data.getString(MainService.EXTRA_RESULT);
        SearchResult result = new SearchResult(text == null ? "" : text);
        final ArrayList<Sound> sounds = new ArrayList<>();
        for (int i = 0; i < result.length(); i++) {
            JSONObject sound = result.get(i);
            if (sound != null) sounds.add(new Sound(sound));
        }

        mViewGroup.removeAllViews();
        View v = getLayoutInflater().inflate(R.layout.result, mViewGroup);
        ListView list = v.findViewById(R.id.lvResults);
        list.setEmptyView(v.findViewById(R.id.tvEmpty));
        list.setAdapter(new ArrayAdapter<Sound>(getActivity(), R.layout.list_result_element, sounds) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View row = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.list_result_element, parent, false);
                Sound sound = getItem(position);
                ((TextView) row.findViewById(R.id.tvName)).setText(sound.name());
                ((TextView) row.findViewById(R.id.tvUsername)).setText(sound.username());
                ((TextView) row.findViewById(R.id.tvDuration))
                    .setText(SoundFragment.formatDuration(sound.duration()));
                return row;
            }
        });
        list.setOnItemClickListener((parent, view, position, id) ->
            mMainController.onOpenSound(sounds.get(position).id(), sounds.get(position).name()));
    }
}
