package com.dravivik.morse;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * Spinner that calls OnItemSelectedListener even when the already selected position is chosen
 * again.
 */
public class NDSpinner extends AppCompatSpinner {

    // Constructors
    public NDSpinner(Context context) {
        super(context, null);
    }

    @SuppressLint("RestrictedApi")
    public NDSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public void setSelection(int position, boolean animate) {
        // Must be compared before super.setSelection, because afterwards the positions are always
        // equal.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (sameSelected) {
            // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
            try {
                // The NullPointerException catch covers the case where no listener is set.
                getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
            } catch (NullPointerException e) {}
        }
    }

    @Override
    public void setSelection(int position) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected) {
            // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
            try {
                getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
            } catch (NullPointerException e) {}
        }
    }
}
