/*
 * Drives the filter list and SearchEditorFragment as a user would. The floating button opens the
 * editor, and btnAddTerm opens DialogAddFilter, which term fills in. Saving returns to the list,
 * whose names and search results are then read. Editing reopens the stored query, and swipe drags
 * a row with generated touch events. The last test calls the editor's dialog callbacks directly
 * and checks each spinner and term against the SearchQuery that is built.
 */
package com.norvavik.freesound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.valmevan.api.SearchQuery;

/**
 * Jobs 4 (add a filter), 5 (edit it) and 6 (swipe it away), and the editor's mapping of its
 * fields to a SearchQuery.
 */
public class FilterTest extends AppCase {

    ListView filters() {
        ListView list = activity.findViewById(R.id.lvFilters);
        // The list is returned only once FilterFragment is back on top, as after a back press or a
        // save.
        settle(() -> top() instanceof FilterFragment);
        return list;
    }

    List<String> filterNames() {
        ListView list = filters();
        List<String> names = new ArrayList<>();
        // Starts past the header rows, so only the names of stored filters are read.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++)
            names.add(list.getItemAtPosition(i).toString());
        return names;
    }

    List<String> resultsOf(int row) {
        // Opening a filter runs its search; back returns to the list so the next call starts from
        // there.
        clickRow(filters(), row);
        List<String> names = results();
        back();
        return names;
    }

    /**
     * Picks a term and its value in DialogAddFilter, as a user does, and taps OK.
     */
    void term(int type, String value) {
        settle(() -> activity.getSupportFragmentManager().findFragmentByTag(DialogAddFilter.TAG) != null);
        DialogAddFilter dialog = (DialogAddFilter) activity.getSupportFragmentManager().findFragmentByTag(DialogAddFilter.TAG);
        // A negative type leaves the spinner as the dialog opened it, which is how an edit keeps
        // its term.
        if (type >= 0) dialog.sAdd.setSelection(type);
        dialog.etFilter.setText(value);
        click(dialog.getDialog().findViewById(R.id.btnOk));
        // Waiting for the dialog to close keeps the next step from finding the closing dialog
        // again.
        settle(() -> activity.getSupportFragmentManager().findFragmentByTag(DialogAddFilter.TAG) == null);
    }

    @Test
    public void addEditAndSwipeAwayAFilter() throws Exception {
        start();
        click(activity.findViewById(R.id.fab));
        EditText name = await(SearchEditorFragment.class, R.id.etName);
        assertEquals("Add", activity.mToolbar.getTitle().toString());
        name.setText("Piano notes");
        ((EditText) top().getView().findViewById(R.id.etQuery)).setText("piano");
        ((Spinner) top().getView().findViewById(R.id.spType)).setSelection(1);
        click(top().getView().findViewById(R.id.btnAddTerm));
        // Index 6 picks the user name term and index 5 the rating, as the editor's term list shows
        // below.
        term(6, "bob");
        click(top().getView().findViewById(R.id.btnAddTerm));
        term(5, "4");
        click(top().getView().findViewById(R.id.btnSave));
        assertEquals(List.of("Rain", "Piano", "Birds", "Piano notes"), filterNames());
        // Row 4 is the new filter: the header is at 0, followed by the three defaults.
        assertEquals(List.of("Grand piano C4.wav"), resultsOf(4));

        // The row's edit button opens the editor filled from the stored query.
        click(filters().getAdapter().getView(4, null, filters()).findViewById(R.id.imageButton));
        name = await(SearchEditorFragment.class, R.id.etName);
        SearchEditorFragment editor = top();
        assertEquals("Edit", activity.mToolbar.getTitle().toString());
        assertEquals("Piano notes", name.getText().toString());
        // The type spinner's item 1, chosen when the filter was added, reads back as wav.
        assertEquals("wav", editor.mSpType.getSelectedItem());
        // The terms come back with rating before user name, the reverse of the order in which they
        // were added.
        assertEquals(List.of("rating: 4", "user name: bob"), List.of(editor.mTermsAdapter.getItem(0), editor.mTermsAdapter.getItem(1)));
        name.setText("Piano chords");
        editor.mSpType.setSelection(4);
        // Tapping the first term row, the rating, reopens the dialog so its value can be changed
        // to 3.5.
        clickRow(top().getView().findViewById(R.id.lvTerms), 0);
        term(-1, "3.5");
        click(top().getView().findViewById(R.id.btnSave));
        assertEquals(List.of("Rain", "Piano", "Birds", "Piano chords"), filterNames());
        assertEquals(List.of("Upright piano chord.mp3"), resultsOf(4));

        ListView list = filters();
        int rows = list.getCount();
        // Position 1 is the first filter; its removal is applied later, so the count is waited
        // for.
        swipe(list, 1);
        settle(() -> list.getCount() == rows - 1);
        assertEquals(List.of("Piano", "Birds", "Piano chords"), filterNames());
        // The quick-search header stays.
        swipe(list, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A second of idle time gives any removal a chance to run before the count is compared.
        assertEquals(rows - 1, list.getCount());
        // The swipe also deletes the filter from the database, not just from the list.
        assertFalse(new DBHelper(activity).getFilters().contains("Rain"));
    }

    /**
     * Drags the row at a list position sideways across most of the list.
     */
    void swipe(ListView list, int position) {
        // getChildAt counts from the first visible row, so the list position is shifted by that
        // row's position.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        int[] origin = new int[2];
        list.getLocationOnScreen(origin);
        float y = origin[1] + row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        for (int step = 0; step <= 10; step++) {
            // Eleven events 10 ms apart: DOWN, nine MOVEs and UP, with x going from 10 to 290 in
            // 28 px steps at the row's vertical middle.
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, action, 10 + step * 28, y, 0));
        }
    }

    @Test
    public void floatingButtonHidesOnScrollDownAndShowsOnScrollUp() throws Exception {
        start();
        for (int i = 0; i < 20; i++)
            new DBHelper(activity).insertFilter("Filter " + i, "{}");
        // Called so the list picks up the twenty rows that were inserted straight into the
        // database.
        activity.mFilterFragment.onHiddenChanged(false);
        ListView list = filters();
        settle(() -> list.getChildCount() > 3);
        // Scrolling down 300 px hides the button; a smaller scroll back up brings it back.
        list.scrollListBy(300);
        settle(() -> activity.mFilterFragment.mFab.getVisibility() != View.VISIBLE);
        list.scrollListBy(-100);
        settle(() -> activity.mFilterFragment.mFab.getVisibility() == View.VISIBLE);
    }

    @Test
    public void editorMapsEverySpinnerAndTermToTheQuery() throws Exception {
        start();
        click(activity.findViewById(R.id.fab));
        await(SearchEditorFragment.class, R.id.etName);
        SearchEditorFragment editor = top();
        ((EditText) editor.getView().findViewById(R.id.etQuery)).setText("rain");
        editor.mSpType.setSelection(5);
        editor.mSpLicense.setSelection(1);
        editor.mSpSort.setSelection(1);
        String[] names = activity.getResources().getStringArray(R.array.filterNamesDialog);
        // values is indexed by the positions of the names, so the resource array must hold at most
        // eight names.
        String[] values = {"roof", "44100", "30", "Rain Pack", "1000", "3", "alice", "tin"};
        for (int i = 0; i < names.length; i++)
            editor.onDialogAddClicked(names[i], values[i]);
        // The first name's term collects several values: roof and water are added, then editing
        // item 0 replaces roof with attic, giving attic then water in tag().
        editor.onDialogAddClicked(names[0], "water");
        editor.onDialogEditClicked(names[0], "attic", 0);

        SearchQuery query = editor.query();
        // Spinner items 5, 1 and 1 read back as flac, Attribution and Duration Desc; the other
        // fields take the term values in the order they were added.
        assertEquals(List.of("rain", "flac", "Attribution", "Duration Desc", "44100", "30", "Rain Pack", "1000", "3", "alice", "tin"),
            List.of(query.query(), query.type(), query.license(), query.sort(), query.sampleRate(), query.duration(),
                query.pack(), query.fileSize(), query.rating(), query.userName(), query.description()));
        assertEquals(List.of("attic", "water"), query.tag());

        // The first items are the sentinels formQuery leaves out.
        editor.mSpType.setSelection(0);
        editor.mSpLicense.setSelection(0);
        editor.mSpSort.setSelection(0);
        assertFalse(editor.query().formQuery().matches(".*(type:|license:|sort=).*"));
    }
}
