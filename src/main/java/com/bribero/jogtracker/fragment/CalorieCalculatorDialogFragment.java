/*
 * Holds a body weight and its unit in two fields until the dialog exists. After that, the getters
 * read the live widgets and the setters write to them as well, so values set before showing are
 * copied into the widgets by onCreateDialog. The OK and Cancel buttons record a result code, call
 * the matching listener method and then dismiss. A back-press or outside tap reaches the cancel
 * callback through onCancel. Weight and unit survive recreation through the saved state bundle.
 */
package com.bribero.jogtracker.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bribero.core.text.StringUtil;
import com.bribero.jogtracker.R;

/**
 * A dialog which allows the user to configure a body weight which will be used to
 * calculate calories burned. Two main modes can be used: 
 * <ul>
 * <li>default settings (reported as a body weight of 0)</li>
 * <li>custom weight explicitly user entered</li>
 * </ul>
 * <p>The owner activity must implement the 
 * {@link CalorieCalculatorDialogFragment.OnFragmentInteractionListener} interface
 * in order to see the result.</p>
 */
public class CalorieCalculatorDialogFragment extends DialogFragment {

	/**
	 * Stays RESULT_CANCEL unless OK is pressed; the button handlers set it before calling the
	 * listener, so the listener can read it through getResult.
	 */
	private int result = RESULT_CANCEL;
	public static final int RESULT_OK = 0;
	public static final int RESULT_CANCEL = 1;
	
	/**
	 * Fallback values used while no dialog exists; onCreateDialog copies them into the widgets,
	 * and the setters keep them in step with the widgets.
	 */
	private String bodyWeightUnits = "lbs";
	private int bodyWeight = 0;
	
	private EditText bodyWeightEditText;
	private RadioButton defaultSettingsRadioButton;
	private RadioButton enterBodyWeightRadioButton;
	private Spinner weightUnitsSpinner;
	
	private OnFragmentInteractionListener listener;
	
	/**
	 * Kept so the anonymous click listeners below can hand this fragment to the listener, because
	 * this inside them refers to the listener object.
	 */
	private CalorieCalculatorDialogFragment self = this;
	
	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	/**
	 * While the dialog exists the spinner decides: position 1 maps to kg, and every other
	 * position, including no selection, maps to lbs.
	 */
	public String getBodyWeightUnits() {
		if (getDialog() != null) {
			if (weightUnitsSpinner.getSelectedItemPosition() == 1) {
				return "kg";
			} else {
				return "lbs";
			}
		}
		
		return bodyWeightUnits;
	}

	public void setBodyWeightUnits(String bodyWeightUnits) {
		if(getDialog() != null) {
			// Only an exact kg selects position 1; any other string selects position 0, but the
			// raw string is still stored below.
			if(StringUtil.stringEquals(bodyWeightUnits, "kg")) {
				weightUnitsSpinner.setSelection(1);
			} else {
				weightUnitsSpinner.setSelection(0);
			}
		}
		
		this.bodyWeightUnits = bodyWeightUnits;
	}

	/**
	 * A weight of 0 means default settings. While the dialog is shown, blank or whitespace-only
	 * text also yields 0. Any other text is trimmed and parsed as an int, and text that does not
	 * parse also yields 0.
	 */
	public int getBodyWeight() {
		
		if (getDialog() != null) {
			if (defaultSettingsRadioButton.isChecked()) {
				return 0;
			} else {
				String bodyWeightString = bodyWeightEditText.getText().toString().trim();
				if (bodyWeightString == null || bodyWeightString.equals("")) {
					bodyWeightString = "0";
				}
				try {
					// For example, text " 72 " is trimmed and parses to 72, while 72.5 throws and
					// the method returns 0.
					return Integer.valueOf(bodyWeightString);
				} catch (NumberFormatException e) {
					return 0;
				}
			}
		}
		
		return bodyWeight;
	}

	public void setBodyWeight(int bodyWeight) {
		
		if(getDialog() != null) {
			// Example: setBodyWeight(0) shows the text 0 and checks default settings;
			// setBodyWeight(160) shows 160 and checks the entered weight option.
			bodyWeightEditText.setText(Integer.toString(bodyWeight));
			
			if(bodyWeight == 0) {
				defaultSettingsRadioButton.setChecked(true);
			} else {
				enterBodyWeightRadioButton.setChecked(true);
			}
		}
		
		this.bodyWeight = bodyWeight;
	}

	/**
	 * No arguments are set, so a new dialog starts at weight 0 and lbs until the setters change
	 * them.
	 */
	public static CalorieCalculatorDialogFragment newInstance() { 
		
		CalorieCalculatorDialogFragment fragment = new CalorieCalculatorDialogFragment();
       
        return fragment;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
 
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	
    	// inflate the layout instead of constructing the entire dialog in code
    	View view = getActivity().getLayoutInflater().inflate(R.layout.caloriecalculatordialog, null, false);
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setView(view);
    	builder.setTitle(R.string.calorieCalculatorTitle);
    	AlertDialog calorieDialog = builder.create();
        
        // These fields must be assigned here, because the getters and setters use them as soon as
        // getDialog returns non-null.
        defaultSettingsRadioButton = (RadioButton)view.findViewById(R.id.ccalc_default_settings_radio_button);
        enterBodyWeightRadioButton = (RadioButton)view.findViewById(R.id.ccalc_enter_body_weight_radio_button);
        bodyWeightEditText = (EditText)view.findViewById(R.id.ccalc_body_weight_edit_text);
        weightUnitsSpinner = (Spinner)view.findViewById(R.id.ccalc_weight_units_spinner);
        
        defaultSettingsRadioButton.setOnClickListener(defaultSettingsClickListener);
        enterBodyWeightRadioButton.setOnClickListener(enterBodyWeightClickListener);     
        
        Button okButton = (Button)view.findViewById(R.id.ccalc_ok_button);
        okButton.setOnClickListener(okListener);
        
        Button cancelButton = (Button)view.findViewById(R.id.ccalc_cancel_button);
        cancelButton.setOnClickListener(cancelListener);
        
        // The getters and setters treat spinner position 0 as lbs and position 1 as kg, so the
        // order of the weightUnits array must match.
        ArrayAdapter<CharSequence> weightUnitsSpinnerAdapter = ArrayAdapter.createFromResource(
        		view.getContext(), R.array.weightUnits, android.R.layout.simple_spinner_item);
        weightUnitsSpinnerAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        weightUnitsSpinner.setAdapter(weightUnitsSpinnerAdapter);
        
        // Restored values replace anything set through the setters before showing; in both cases
        // the widgets are then filled from the fields.
        if (savedInstanceState != null) {
        	bodyWeight = savedInstanceState.getInt("bodyWeight");
        	bodyWeightUnits = savedInstanceState.getString("bodyWeightUnits");
        }
        
        if (bodyWeight == 0) {
			defaultSettingsRadioButton.setChecked(true);
		} else {
			enterBodyWeightRadioButton.setChecked(true);
		}
		
		bodyWeightEditText.setText(Integer.toString(bodyWeight));
		
		if (StringUtil.stringEquals(bodyWeightUnits, "kg")) {
			weightUnitsSpinner.setSelection(1);
		} else {
			weightUnitsSpinner.setSelection(0);
		}
        
        // Passes the newly built dialog rather than getDialog, which may not return it yet during
        // onCreateDialog, and a null dialog would make adjustWidgetVisibility do nothing.
        adjustWidgetVisibility(calorieDialog);
         
        return calorieDialog;
    }
    
    /**
     * Each callback receives this fragment while its dialog is still shown, so the host can read
     * the on-screen weight, unit and result before dismiss runs.
     */
    public interface OnFragmentInteractionListener {
        void onCalorieCalculatorOk(CalorieCalculatorDialogFragment fragment);
        void onCalorieCalculatorCancel(CalorieCalculatorDialogFragment fragment);
    }
    
	@Override
    public void onAttach(Activity activity) {
        
    	super.onAttach(activity);
    	try {
            // A host that lacks the interface fails here, with its name in the message, instead of
            // later when a button is pressed.
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the button handlers and onCancel skip the callback once the activity is gone.
        listener = null;
    }
    
	/**
	 * Handles back-press or outside tap; result is left as it is.
	 */
	@Override
    public void onCancel(DialogInterface dialog) {
        
        if (listener != null) {
        	listener.onCalorieCalculatorCancel(this);
        }
    }
	
	/**
	 * Both values come from the getters, so while the dialog is shown the saved state holds what
	 * is on screen, even if OK was never pressed.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		// Save current body weight and units if a new configuration recreates this dialog
		outState.putInt("bodyWeight", getBodyWeight());
		outState.putString("bodyWeightUnits", getBodyWeightUnits());
	}
	
    /**
     * Both radio buttons only rerun the visibility rule, which reads the checked state itself.
     */
    private View.OnClickListener defaultSettingsClickListener = new View.OnClickListener() {
    	
    	@Override
    	public void onClick(View v) {
    		
    		adjustWidgetVisibility(getDialog());
    	}
    };
    
    private View.OnClickListener enterBodyWeightClickListener = new View.OnClickListener() {
    	
    	@Override
    	public void onClick(View v) {
    		
    		adjustWidgetVisibility(getDialog());
    	}
    };
    
    private View.OnClickListener okListener = new View.OnClickListener() {
    	    	
    	@Override
    	public void onClick(View v) {
    		
    		// The result is set and the listener called before dismiss, so the listener still sees
    		// the live widget values.
    		setResult(RESULT_OK);
    		if (listener != null) {
    			listener.onCalorieCalculatorOk(self);
    		}
    		
    		dismiss();
    	}
    };
    
    private View.OnClickListener cancelListener = new View.OnClickListener() {
    	    	
    	@Override
    	public void onClick(View v) {
    		
    		setResult(RESULT_CANCEL);
    		if (listener != null) {
    			listener.onCalorieCalculatorCancel(self);
    		}
    		
    		dismiss();
    	}
    };
    
    private void adjustWidgetVisibility(Dialog dialog) {
    	
    	// Adjust whether or not the body weight edit widgets are visible.
    	// Visible is only when the user has chosen to manually enter body weight.
    	if (dialog == null) {
    		return;
    	}
    	
    	// GONE is used so the edit text and spinner take no space when default settings are
    	// chosen.
    	if (enterBodyWeightRadioButton.isChecked()) {
    		bodyWeightEditText.setVisibility(View.VISIBLE);
    		weightUnitsSpinner.setVisibility(View.VISIBLE);
    	} else {
    		bodyWeightEditText.setVisibility(View.GONE);
    		weightUnitsSpinner.setVisibility(View.GONE);
    	}
    }
}
