/*
 * Checkbox preference that lets its title wrap onto several lines instead of being cut to one.
 */
package com.Obnetec.Sebastien;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The standard binding runs first, so the title view is filled before its line mode is
        // changed.
        super.onBindViewHolder(holder);
        TextView txtView = (TextView) holder.findViewById(android.R.id.title);
        // The lookup gives null when the bound layout has no view with the framework title id, and
        // the row is then left as bound.
        if (txtView != null) {
            txtView.setSingleLine(false);
        }
    }
}
