/*
 * Fills an editing form from a stored filter and writes it back as SearchQuery JSON. onCreateView
 * builds the views and wires the buttons, and onActivityCreated, which needs those views, then
 * loads the filter. mTerms is the list of extra terms, and mTermsAdapter only shows it: every
 * change goes to mTerms first and then showTerms copies it to the list. DialogAddFilter reports
 * added or changed terms through the two dialog callbacks. save rebuilds the whole query from the
 * form with query().
 */
package com.norvavik.freesound;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;

import org.valmevan.api.SearchQuery;

/**
 * Adds (Id 0) or edits a saved filter: its name, its search words, the type, licence and sort
 * spinners and a list of the other terms, which DialogAddFilter adds and changes. Save stores the
 * filter and goes back to the list.
 */
public class SearchEditorFragment extends Fragment implements DialogAddFilter.OnDialogListener {
    static final String TAG = "SearchEditorFragment";

    EditText mEtName, mEtQuery;
    Spinner mSpType, mSpLicense, mSpSort;
    /**
     * The other terms as pairs of a filterNamesDialog name and its value.
     */
    final ArrayList<String[]> mTerms = new ArrayList<>();
    ArrayAdapter<String> mTermsAdapter;
    /**
     * 0 for a new filter, otherwise the database id of the filter being edited; set from the
     * arguments in onActivityCreated.
     */
    int mId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.search_editor, container, false);
        mEtName = v.findViewById(R.id.etName);
        mEtQuery = v.findViewById(R.id.etQuery);
        mSpType = spinner(v, R.id.spType, R.array.types);
        mSpLicense = spinner(v, R.id.spLicense, R.array.license);
        mSpSort = spinner(v, R.id.spSort, R.array.sorts);

        // The adapter starts empty and is refilled from mTerms by showTerms, so its rows keep the
        // same order and indexes as mTerms.
        mTermsAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, new ArrayList<>());
        ListView terms = v.findViewById(R.id.lvTerms);
        terms.setAdapter(mTermsAdapter);
        // The tapped row's position is also its index in mTerms, which onDialogEditClicked later
        // replaces.
        terms.setOnItemClickListener((parent, view, position, id) ->
            showDialog(false, mTerms.get(position)[0], mTerms.get(position)[1], position));
        // A new term passes position 0 only to fill the dialog's arguments, because
        // onDialogAddClicked takes no position and appends the term.
        v.findViewById(R.id.btnAddTerm).setOnClickListener(view -> showDialog(true, "", "", 0));
        v.findViewById(R.id.btnSave).setOnClickListener(view -> save());
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // Arguments are required here; MainActivity.ID of 0 means a new filter.
        mId = args.getInt(MainActivity.ID);
        mEtName.setText(args.getString(MainActivity.FILTER_NAME));

        // A new filter never touches the database and starts from an empty SearchQuery.
        SearchQuery query = mId == 0 ? new SearchQuery()
            : SearchQuery.parse(new DBHelper(getActivity()).getData(mId));
        mEtQuery.setText(query.query());
        select(mSpType, R.array.types, query.type());
        select(mSpLicense, R.array.license, query.license());
        select(mSpSort, R.array.sorts, query.sort());

        // Clearing first keeps a repeated run of this method from listing every term twice.
        mTerms.clear();
        // Each tag gets its own row, while each of the other terms below gives at most one row.
        for (String tag : query.tag())
            mTerms.add(new String[]{SearchQuery.DATA_TAG, tag});
        String[][] terms = {{SearchQuery.DATA_SAMPLE_RATE, query.sampleRate()},
            {SearchQuery.DATA_DURATION, query.duration()}, {SearchQuery.DATA_PACK, query.pack()},
            {SearchQuery.DATA_FILE_SIZE, query.fileSize()}, {SearchQuery.DATA_RATING, query.rating()},
            {SearchQuery.DATA_USER_NAME, query.userName()},
            {SearchQuery.DATA_DESCRIPTION, query.description()}};
        // Terms whose value is empty are not listed, so only the ones the filter sets appear;
        // these getters must not return null.
        for (String[] term : terms) {
            if (!term[1].isEmpty()) mTerms.add(term);
        }
        showTerms();
    }

    /**
     * The query the fields make. A type, licence or sort left at its first item is stored as that
     * item, which SearchQuery.formQuery leaves out.
     */
    SearchQuery query() {
        SearchQuery query = new SearchQuery();
        query.setQuery(mEtQuery.getText().toString());
        query.setType(mSpType.getSelectedItem().toString());
        query.setLicense(mSpLicense.getSelectedItem().toString());
        query.setSort(mSpSort.getSelectedItem().toString());
        // Rows are read in list order, so tags are added in the order shown; a row whose name
        // matches no case is dropped.
        for (String[] term : mTerms) {
            switch (term[0]) {
                case SearchQuery.DATA_TAG:
                    query.addTag(term[1]);
                    break;
                case SearchQuery.DATA_SAMPLE_RATE:
                    query.setSampleRate(term[1]);
                    break;
                case SearchQuery.DATA_DURATION:
                    query.setDuration(term[1]);
                    break;
                case SearchQuery.DATA_PACK:
                    query.setPack(term[1]);
                    break;
                case SearchQuery.DATA_FILE_SIZE:
                    query.setFileSize(term[1]);
                    break;
                case SearchQuery.DATA_RATING:
                    query.setRating(term[1]);
                    break;
                case SearchQuery.DATA_USER_NAME:
                    query.setUserName(term[1]);
                    break;
                case SearchQuery.DATA_DESCRIPTION:
                    query.setDescription(term[1]);
                    break;
            }
        }
        return query;
    }

    private void save() {
        DBHelper db = new DBHelper(getActivity());
        String name = mEtName.getText().toString();
        // An id of 0 adds a new row, and any other id overwrites the filter being edited.
        if (mId == 0)
            db.insertFilter(name, query().toString());
        else
            db.editFilter(mId, name, query().toString());
        // Going back only after storing means the list it returns to already contains the saved
        // filter.
        getActivity().onBackPressed();
    }

    @Override
    public void onDialogAddClicked(String type, String filter) {
        mTerms.add(new String[]{type, filter});
        showTerms();
    }

    @Override
    public void onDialogEditClicked(String type, String filter, int position) {
        // Replacing at the same index keeps the edited term in its place in the list.
        mTerms.set(position, new String[]{type, filter});
        showTerms();
    }

    private void showDialog(boolean isNew, String type, String filter, int position) {
        Bundle args = new Bundle();
        args.putBoolean("new", isNew);
        args.putString("type", type);
        args.putString("filter", filter);
        args.putInt("position", position);
        DialogAddFilter dialog = new DialogAddFilter();
        dialog.setArguments(args);
        dialog.setTargetFragment(this, 0);
        dialog.show(getParentFragmentManager(), DialogAddFilter.TAG);
    }

    /**
     * The whole list is rebuilt each time, with one "name: value" row per term.
     */
    private void showTerms() {
        mTermsAdapter.clear();
        for (String[] term : mTerms)
            mTermsAdapter.add(term[0] + ": " + term[1]);
    }

    private Spinner spinner(View v, int id, int items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item,
            getResources().getStringArray(items));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        Spinner spinner = v.findViewById(id);
        spinner.setAdapter(adapter);
        return spinner;
    }

    /**
     * Selects the item equal to value, or the first item when none is.
     */
    private void select(Spinner spinner, int items, String value) {
        // indexOf compares with equals, so a stored value must match an item exactly, case
        // included.
        spinner.setSelection(Math.max(0, Arrays.asList(getResources().getStringArray(items)).indexOf(value)));
    }
}
