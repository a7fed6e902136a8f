/*
 * Rejects a field whose text is null or has no characters, and returns the result with the
 * localized not-empty message.
 */
package com.android.zvalidation.validations;

import android.content.Context;
import android.text.TextUtils;

import com.android.zvalidation.Field;
import com.android.zvalidation.ValidationResult;
import com.bririra.R;

/**
 * Fails when the field holds no text.
 */
public class NotEmpty extends BaseValidation {

    private NotEmpty(Context context) {
        super(context);
    }

    public static Validation build(Context context) {
        return new NotEmpty(context);
    }

    @Override
    public ValidationResult validate(Field field) {
        // TextUtils.isEmpty looks only at length, so text made only of spaces passes.
        boolean valid = !TextUtils.isEmpty(field.getTextView().getText());
        // The message is attached even when valid; Form shows it only for a failed result.
        return new ValidationResult(valid, mContext.getString(R.string.validation_not_empty),
                field.getTextView());
    }
}
