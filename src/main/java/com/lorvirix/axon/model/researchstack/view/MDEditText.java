package com.lorvirix.axon.model.researchstack.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.core.view.ViewCompat;

/**
 * Text entry of the step bodies, tinted with the step's colour.
 */
public class MDEditText extends EditText {

    public MDEditText(Context context) {
        super(context);
    }

    public MDEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Tints the underline and the text selection with the given colour.
     */
    public void styleView(int colour) {
        ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(colour));
        setHighlightColor(colour);
    }
}
