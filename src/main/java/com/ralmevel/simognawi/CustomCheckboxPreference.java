/*
 * A checkbox preference whose title wraps onto several lines instead of being cut to one; the
 * constructors only pass their arguments through to the superclass.
 */
package com.ralmevel.simognawi;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
	
	public CustomCheckboxPreference(Context context) {
		
		super(context);
		
	}

	public CustomCheckboxPreference(Context context,
			AttributeSet attrs) {
		
		super(context, attrs);
		
	}
	
	public CustomCheckboxPreference(Context context, 
			AttributeSet attrs, int defStyle) {
		
        super(context, attrs, defStyle);
        
    }
	
	public CustomCheckboxPreference(Context context, 
			AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		
		
        super(context, attrs, defStyleAttr, defStyleRes);
        
    }
	
	/**
	 * Runs after the superclass has bound the row, then looks up the standard title view; the null
	 * check skips layouts that have no such view.
	 */
	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder) {

		super.onBindViewHolder(holder);
		
		final TextView view = 
				(TextView) holder.findViewById(android.R.id.title);
		
		if (view != null) {
		    view.setSingleLine(false);
		}

	}

}
