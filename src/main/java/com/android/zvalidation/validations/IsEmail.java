/*
 * Checks that a field's whole text is an email address by Android's Patterns.EMAIL_ADDRESS and
 * returns the result with a localized message.
 */
package com.android.zvalidation.validations;

import android.content.Context;
import android.util.Patterns;

import com.android.zvalidation.Field;
import com.android.zvalidation.ValidationResult;
import com.bririra.R;

/**
 * Fails unless the whole text is an email address.
 */
public class IsEmail extends BaseValidation {

    private IsEmail(Context context) {
        super(context);
    }

    public static Validation build(Context context) {
        return new IsEmail(context);
    }

    @Override
    public ValidationResult validate(Field field) {
        // matches() needs the entire text to fit the pattern, so leading or trailing spaces make
        // the check fail.
        boolean valid = Patterns.EMAIL_ADDRESS.matcher(field.getTextView().getText()).matches();
        // The message is attached even when the check passes; Field.validate returns this result
        // only on failure.
        return new ValidationResult(valid, mContext.getString(R.string.validation_is_email),
                field.getTextView());
    }
}
