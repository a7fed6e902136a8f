package com.android.zvalidation;

import android.widget.EditText;

/**
 * The outcome of one validation on one field: whether it passed and, when it failed, the message
 * to show on the field.
 */
public class ValidationResult {

    private final boolean mValid;
    private final String mMessage;
    private final EditText mTextView;

    public ValidationResult(boolean valid, String message, EditText textView) {
        mValid = valid;
        mMessage = message;
        mTextView = textView;
    }

    public boolean isValid() {
        return mValid;
    }

    public String getMessage() {
        return mMessage;
    }

    public EditText getTextView() {
        return mTextView;
    }
}
