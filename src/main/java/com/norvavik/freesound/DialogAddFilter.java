/*
 * Dialog for entering a filter: a spinner picks the filter type from the filterNamesDialog array
 * and a text field holds the filter text. The arguments bundle sets the mode: with "new" true it
 * adds, otherwise "filter", "type" and "position" prefill the fields in onStart. OK reports
 * through the add or edit callback of the target fragment, which must implement OnDialogListener.
 * Both buttons hide the keyboard and dismiss, and onDismiss clears the fields.
 */
package com.norvavik.freesound;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

public class DialogAddFilter extends DialogFragment implements View.OnClickListener {
	final static String TAG = "DialogAddFilter";
	Spinner sAdd;
	EditText etFilter;
	
	/**
	 * Implemented by the target fragment; type is the selected spinner text, and position is
	 * handed back unchanged from the arguments so the caller can locate the edited item.
	 */
	public interface OnDialogListener {   
		void onDialogAddClicked(String type, String filter);
		void onDialogEditClicked(String type, String filter, int position);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View v = inflater.inflate(R.layout.dialog_add, null);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, getResources().getStringArray(R.array.filterNamesDialog));
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		
        sAdd = v.findViewById(R.id.spinneradd);
        sAdd.setAdapter(adapter);
        sAdd.setPromptId(R.string.chooseType);
        sAdd.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				Log.d("SpinnerAdd", "" + position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
        
        Button btnOk = v.findViewById(R.id.btnOk);
        Button btnCancel = v.findViewById(R.id.btnCancel);
        
        etFilter = v.findViewById(R.id.editText);
        // The dialog must be shown with an arguments bundle; getArguments() is used here and in
        // onStart and onClick without a check.
        etFilter.setText(getArguments().getString("filter"));
        
    	btnOk.setOnClickListener(this);
    	btnCancel.setOnClickListener(this);
    	
		getDialog().setTitle(R.string.addFilter);
		getDialog().setCancelable(true);
		// The back key closes the dialog, but a touch outside it does not.
		getDialog().setCanceledOnTouchOutside(false);
        
    	return v;
	}
	
	@Override
	public void onStart() {
		// In edit mode the spinner is matched to the "type" argument by string equality; when no
		// entry equals it, the spinner keeps its current selection.
		if (!getArguments().getBoolean("new")) {
			etFilter.setText(getArguments().getString("filter"));
			// Moves the cursor to the end so typing continues after the prefilled text.
			etFilter.setSelection(etFilter.length());
			String[] types = getResources().getStringArray(R.array.filterNamesDialog);
			for (int i=0; i<types.length; i++) {
				if (types[i].equals(getArguments().getString("type"))) {
					sAdd.setSelection(i);
					break;
				}
			}			
		}
		
		super.onStart();
	}
	
	@Override
	public void onClick(View v) {
    	switch(v.getId()) {
	    	case R.id.btnOk:
	    		Log.d("Dialog", "Ok");
	    		// getTargetFragment() is cast without a check, so showing the dialog without a
	    		// target fragment that implements OnDialogListener throws here.
	    		if (getArguments().getBoolean("new")) {
	    			((OnDialogListener)getTargetFragment()).onDialogAddClicked(sAdd.getSelectedItem().toString(), etFilter.getText().toString());
	    		} else {
	    			((OnDialogListener)getTargetFragment()).onDialogEditClicked(sAdd.getSelectedItem().toString(), etFilter.getText().toString(), getArguments().getInt("position"));
	    		}
	    		// The keyboard is hidden before dismiss, while etFilter still belongs to a window.
	    		hideKeyboard();
	    		dismiss();
	    		break;
	    	
	    	case R.id.btnCancel:
	    		Log.d("Dialog", "Cancel");
	    		hideKeyboard();
	    		dismiss();
	    		break;
    	}
   }
	
	public void onDismiss(DialogInterface dialog){
		// Clears the text and returns the spinner to its first entry before the dialog closes.
		etFilter.setText("");
		sAdd.setSelection(0);	    
		
		super.onDismiss(dialog);
	}
	
	private void hideKeyboard() {
  	   	InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      	imm.hideSoftInputFromWindow(etFilter.getWindowToken(),0);
    }
}
