package com.bravolor.mainmodel.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The title line of the app's own dialog layouts: a text view.
 */
public class DialogTitle extends AppCompatTextView {
    public DialogTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
