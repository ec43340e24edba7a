/*
 * Auto-complete text view whose only change is that it treats any amount of typed text as enough
 * to filter.
 */
package com.selvivo.kiddopuzzle;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class AutoCompleteTextview extends AutoCompleteTextView
{

public AutoCompleteTextview(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
}

public AutoCompleteTextview(Context context, AttributeSet attrs) {
    super(context, attrs);
}

public AutoCompleteTextview(Context context) {
    super(context);
}

/**
 * Returning true removes the default minimum-character threshold, so suggestions can be filtered
 * even for an empty field.
 */
@Override
public boolean enoughToFilter() {
    return true;
}

}
