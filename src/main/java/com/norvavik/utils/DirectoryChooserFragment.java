/*
 * Lets the user walk the folder tree and choose one folder. mDirectory is the folder on screen:
 * open sets it and refills the list, and the row taps and the buttons all read it. The caller must
 * set a target fragment that implements OnFragmentInteractionListener, because listener() casts
 * getTargetFragment() to it.
 */
package com.norvavik.utils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.norvavik.freesound.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A dialog that browses folders: a tap enters a folder and the first row goes up; New folder
 * creates the folder named at newInstance in the shown one; Select and Cancel go to the target
 * fragment, which implements OnFragmentInteractionListener.
 */
public class DirectoryChooserFragment extends DialogFragment {
    private static final String NEW_FOLDER_NAME = "New folder name";
    private static final String INITIAL_DIRECTORY = "Initial directory";
    private static final String UP = "..";

    /**
     * Null until the first open; once set, it survives a rebuilt view of the same fragment
     * instance.
     */
    private File mDirectory;
    private TextView mTvPath;
    private ArrayAdapter<String> mAdapter;

    public interface OnFragmentInteractionListener {
        void onSelectDirectory(String path);

        void onCancelChooser();
    }

    public static DirectoryChooserFragment newInstance(String newFolderName, String initialDirectory) {
        Bundle args = new Bundle();
        args.putString(NEW_FOLDER_NAME, newFolderName);
        args.putString(INITIAL_DIRECTORY, initialDirectory);
        DirectoryChooserFragment fragment = new DirectoryChooserFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.directory_chooser, container, false);
        mTvPath = v.findViewById(R.id.tvPath);
        mAdapter = new ArrayAdapter<>(requireContext(), R.layout.spinner_dropdown_item, new ArrayList<>());
        ListView folders = v.findViewById(R.id.lvFolders);
        folders.setAdapter(mAdapter);
        folders.setOnItemClickListener((parent, view, position, id) -> {
            // Row 0 is the up row because open inserts it at index 0. At the root getParentFile
            // returns null, so the tap does nothing.
            File next = position == 0 ? mDirectory.getParentFile()
                : new File(mDirectory, mAdapter.getItem(position));
            if (next != null) open(next);
        });

        v.findViewById(R.id.btnNewFolder).setOnClickListener(view -> {
            // Opening the same folder again lists the new folder if mkdir created it.
            new File(mDirectory, getArguments().getString(NEW_FOLDER_NAME)).mkdir();
            open(mDirectory);
        });
        v.findViewById(R.id.btnSelect).setOnClickListener(view ->
            listener().onSelectDirectory(mDirectory.getAbsolutePath()));
        v.findViewById(R.id.btnCancel).setOnClickListener(view -> listener().onCancelChooser());

        // A rebuilt view goes back to the folder that was shown; only the first build starts at
        // the initial directory.
        open(mDirectory != null ? mDirectory : new File(getArguments().getString(INITIAL_DIRECTORY)));
        return v;
    }

    /**
     * Shows the folders of dir, sorted by name, under the up row.
     */
    private void open(File dir) {
        mDirectory = dir;
        mTvPath.setText(dir.getAbsolutePath());
        ArrayList<String> names = new ArrayList<>();
        // listFiles returns null for a path it cannot list, which leaves only the up row.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) names.add(file.getName());
            }
        }
        // Sorting before the up row is added keeps ".." first; String order puts upper-case names
        // before lower-case ones.
        Collections.sort(names);
        names.add(0, UP);
        mAdapter.clear();
        mAdapter.addAll(names);
    }

    private OnFragmentInteractionListener listener() {
        return (OnFragmentInteractionListener) getTargetFragment();
    }
}
