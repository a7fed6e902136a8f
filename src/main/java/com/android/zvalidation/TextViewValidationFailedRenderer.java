/*
 * Shows validation errors as the built-in error indicator on each failed EditText and remembers
 * those views so that clear() can remove every error it set.
 */
package com.android.zvalidation;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TextViewValidationFailedRenderer implements ValidationFailedRenderer {

    private Context mContext;

    /**
     * Views that currently show an error; duplicates are kept if the same field fails twice before
     * a clear.
     */
    private List<TextView> mTextViews = new ArrayList<>();

    public TextViewValidationFailedRenderer(Context context) {
        mContext = context;
    }

    @Override
    public void showErrorMessage(ValidationResult result) {
        EditText editText = result.getTextView();
        mTextViews.add(editText);
        editText.setError(result.getMessage());
    }

    @Override
    public void clear() {
        // Setting the error to null removes the indicator; the list is then emptied.
        for (TextView textView : mTextViews) {
            textView.setError(null);
        }
        mTextViews.clear();
    }
}
