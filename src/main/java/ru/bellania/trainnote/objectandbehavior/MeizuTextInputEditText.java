/*
 * Adds no behaviour to TextInputEditText. Its three constructors only pass their arguments on, so
 * layouts naming this class get the standard Material field.
 */
package ru.bellania.trainnote.objectandbehavior;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;

/**
 * The text input field of the app's forms.
 */
public class MeizuTextInputEditText extends TextInputEditText {

    public MeizuTextInputEditText(Context context) {
        super(context);
    }

    public MeizuTextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeizuTextInputEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
