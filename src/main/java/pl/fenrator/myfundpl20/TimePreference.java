/*
 * Provides a settings entry that lets the user pick a time of day in a 24-hour picker and stores
 * it as an "hour:minute" string. onSetInitialValue parses the stored or default string into
 * lastHour and lastMinute. onBindDialogView copies those values into the picker built by
 * onCreateDialogView. When the dialog is confirmed, onDialogClosed reads the picker back and
 * persists the new string.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

public class TimePreference extends DialogPreference {
    private int lastHour = 0;
	private int lastMinute = 0;
	private TimePicker picker = null;
	private String intValue = "00:00";

	/**
	 * Splits on ":" and parses the first piece, so "07:30" gives 7; a string without a numeric
	 * first piece throws NumberFormatException.
	 */
	public static int getHour(String time) {
        String[] pieces = time.split(":");
        return(Integer.parseInt(pieces[0]));
    }
	
    public static int getMinute(String time) {
        String[] pieces = time.split(":");
        return(Integer.parseInt(pieces[1]));
    }

	public TimePreference(Context ctxt, AttributeSet attrs) {
        super(ctxt, attrs);
    	this.setPositiveButtonText("Zapisz");
    	this.setNegativeButtonText("Anuluj");
    }
	
    @Override
	protected View onCreateDialogView() {
		picker = new TimePicker(getContext());
		picker.setIs24HourView(true);
		return (picker);
	}
	
    @Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		picker.setCurrentHour(lastHour);
		picker.setCurrentMinute(lastMinute);
	}

    @Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		
		if (positiveResult) {
			lastHour = picker.getCurrentHour();
	        lastMinute = picker.getCurrentMinute();
	        
	        // No zero padding: hour 9 and minute 5 give "9:5", which getHour and getMinute still
	        // parse back to 9 and 5.
	        String time = String.valueOf(lastHour)+":"+String.valueOf(lastMinute);
	        
	        // The value is saved only when the change listener accepts it; lastHour and lastMinute
	        // are updated either way.
	        if (callChangeListener(time)) {
	            persistString(time);
	        }
		}	
	}
	
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return(a.getString(index));
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        String time=null;
        
        if (restoreValue) {
            if (defaultValue==null) {
                // With no default given, "00:00" is the fallback when nothing has been persisted
                // yet.
                time=getPersistedString(intValue);
            }
            else {
                time=getPersistedString(defaultValue.toString());
            }
        }
        else {
            time=defaultValue.toString();
        }
        
        lastHour=getHour(time);
        lastMinute=getMinute(time);
    }
}
