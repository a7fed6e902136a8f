package com.android.zvalidation;

import android.content.Context;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields checked in the order they were added. Only the first failure is shown: its field gets
 * the error text, the focus and the keyboard.
 */
public class Form {

    private final Context mContext;
    private final List<Field> mFields = new ArrayList<>();
    private final ValidationFailedRenderer mRenderer;

    public Form(Context context) {
        mContext = context;
        mRenderer = new TextViewValidationFailedRenderer(context);
    }

    public void addField(Field field) {
        mFields.add(field);
    }

    /**
     * Errors shown by the previous call are cleared first.
     */
    public boolean isValid() {
        mRenderer.clear();
        for (Field field : mFields) {
            ValidationResult result = field.validate();
            if (!result.isValid()) {
                EditText editText = result.getTextView();
                editText.requestFocus();
                FormUtils.showKeyboard(mContext, editText);
                mRenderer.showErrorMessage(result);
                return false;
            }
        }
        return true;
    }
}
