package com.android.zvalidation;

import android.widget.EditText;

import com.android.zvalidation.validations.Validation;

import java.util.ArrayList;
import java.util.List;

/**
 * An EditText with the validations it must pass, applied in the order they were added.
 */
public class Field {

    private final EditText mTextView;
    private final List<Validation> mValidations = new ArrayList<>();

    private Field(EditText textView) {
        mTextView = textView;
    }

    public static Field using(EditText textView) {
        return new Field(textView);
    }

    public Field validate(Validation what) {
        mValidations.add(what);
        return this;
    }

    public EditText getTextView() {
        return mTextView;
    }

    /**
     * The first failed result, or a passed one when every validation passes.
     */
    public ValidationResult validate() {
        for (Validation validation : mValidations) {
            ValidationResult result = validation.validate(this);
            if (!result.isValid()) {
                return result;
            }
        }
        return new ValidationResult(true, null, mTextView);
    }
}
