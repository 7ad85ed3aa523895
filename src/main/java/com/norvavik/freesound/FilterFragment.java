/*
 * Lists the saved filters from DBHelper under a quick-search header and sends searches to the host
 * activity, which must implement OnMainController. Two parallel lists are loaded from the database
 * and kept aligned by index: filters holds the names the adapter shows, and ids holds the row ids
 * that link each row to its record. Tapping a row searches with that filter's stored data, the
 * row's button starts editing, the floating button adds a filter, and swiping removes a filter
 * from the database and both lists. Each time the fragment is shown again the lists are reloaded
 * from the database.
 */
package com.norvavik.freesound;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvavik.utils.FloatingActionButton;
import com.norvavik.utils.SwipeDetector;

import java.util.ArrayList;

import org.valmevan.api.SearchQuery;

public class FilterFragment extends Fragment{
	final static String TAG = "FilterFragment";
	final static String SAVE_ET_SEARCH = "SAVE_ET_SEARCH";
	MySimpleArrayAdapter adapter;
	ListView lvFilters;
	FloatingActionButton mFab;
	EditText mEtSearch;
	Button mBtnSearch;
	OnMainController mMainController;
	ArrayList<String> filters;
	ArrayList<Integer> ids;
	View mHeader;
	/**
	 * Number of header views above the first filter row; ListView positions count the header, so a
	 * list position minus this offset indexes filters and ids. It is 0 until set after the header
	 * has been added.
	 */
	int mListViewIndexOffset = 0;
	DBHelper mDB;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.filter, null);	
		mHeader = inflater.inflate(R.layout.list_filter_header, null);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {       
		super.onActivityCreated(savedInstanceState);
			
		// The host activity must implement OnMainController, or this cast throws.
		mMainController = (OnMainController) getActivity();
		
		mDB = new DBHelper(getActivity());
		ids = mDB.getFiltersIDs();
		filters = mDB.getFilters();
		
		mEtSearch = mHeader.findViewById(R.id.etQuickSearch);

		mBtnSearch = mHeader.findViewById(R.id.btnSearch);
		mBtnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = mEtSearch.getText().toString();
				SearchQuery query = new SearchQuery();
				query.setQuery(text);
				// A quick search sends the raw text as the title and the serialized SearchQuery as
				// the query string.
				mMainController.onSearch(text, query.toString(), 0);
			}
		});
		
		adapter = new MySimpleArrayAdapter(getActivity(), filters);
		
		lvFilters = getView().findViewById(R.id.lvFilters);
		// Passing isSelectable false keeps taps on the header from reaching onItemClick.
		lvFilters.addHeaderView(mHeader, null, false);
		lvFilters.setAdapter(adapter);
		
		lvFilters.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// With one header, tapping list position 3 reads ids index 2, the third filter;
				// the row's name becomes the search title.
				mMainController.onSearch(lvFilters.getItemAtPosition(position).toString(), mDB.getData(ids.get(position - mListViewIndexOffset)), 0);
			}
		});
		
		
		// Swipe a row away to delete its filter
		SwipeDetector swipe = new SwipeDetector(lvFilters, new SwipeDetector.DismissCallbacks() {
			@Override
			public boolean canDismiss(int position) {
				// The quick-search header is not a filter.
				return position >= mListViewIndexOffset;
			}

			@Override
			public void onDismiss(ListView listView, int[] dismissPositions) {
				for (int pos : dismissPositions) {
				    // Each swiped position is shifted past the header and removed from the
				    // database and from both lists at the same index, which keeps them aligned.
				    mDB.removeFilter(ids.get(pos - mListViewIndexOffset));
					ids.remove(pos - mListViewIndexOffset);
					filters.remove(pos - mListViewIndexOffset);
					mFab.show();
				}
				adapter.notifyDataSetChanged();
				hideKeyboard();
			}
		});
		lvFilters.setOnTouchListener(swipe);
		lvFilters.setOnScrollListener(swipe.makeScrollListener());
		
		// Read after addHeaderView, so it is 1 here; the listeners set up above only read it when
		// they fire, which is after this assignment.
		mListViewIndexOffset = lvFilters.getHeaderViewsCount();
		
		// The swipe callback above refers to mFab, but only once a dismissal happens, which is
		// after this assignment.
		mFab = getView().findViewById(R.id.fab);
		mFab.attachToListView(lvFilters);
		mFab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mMainController.onAddFilter();
			}
		});
		
        if (savedInstanceState != null)
            mEtSearch.setText(savedInstanceState.getString(SAVE_ET_SEARCH));
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden) {
			mFab.hide();
			hideKeyboard();
		} else {
			// filters is refilled in place because the adapter holds this same list object; ids
			// can be replaced because rows read the field when clicked.
			filters.clear();
			filters.addAll(mDB.getFilters());
			ids = mDB.getFiltersIDs();
			adapter.notifyDataSetChanged();
			mFab.show();
		}
	}
	
	/**
	 * Builds each row from the shared filters list; a position here does not count the header, so
	 * it indexes ids directly and is shifted by mListViewIndexOffset to read the same name back
	 * from the ListView.
	 */
	public class MySimpleArrayAdapter extends ArrayAdapter<String> {
		  private final Context context;
		  private final ArrayList<String> values;

		  public MySimpleArrayAdapter(Context context, ArrayList<String> values) {
		    super(context, R.layout.list_filter_element, values);
		    this.context = context;
		    this.values = values;
		  }

		  @Override
		  public View getView(final int position, View convertView, ViewGroup parent) {
		    LayoutInflater inflater = (LayoutInflater) context
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View v = inflater.inflate(R.layout.list_filter_element, parent, false);
		    TextView textView = v.findViewById(R.id.filter);
		    textView.setText(values.get(position));
		    
		    ImageButton ib = v.findViewById(R.id.imageButton);
		    ib.setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View v) {
		    		mMainController.onEditFilter(ids.get(position), lvFilters.getItemAtPosition(position+mListViewIndexOffset).toString());
		    	}
		    });
		    
		    return v;
		  }
		}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
        outState.putString(SAVE_ET_SEARCH, mEtSearch.getText().toString());
        super.onSaveInstanceState(outState);
	}
		    
	private void hideKeyboard() {
  	   	InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      	imm.hideSoftInputFromWindow(mEtSearch.getWindowToken(),0);
    }
}
