package com.android.zvalidation.validations;

import android.content.Context;
import android.widget.EditText;

import com.android.zvalidation.Field;
import com.android.zvalidation.ValidationResult;
import com.bririra.R;

/**
 * Fails unless the field's text is the same as the other field's text at the time of the check.
 */
public class IsEqualTo extends BaseValidation {

    private final EditText mOther;

    private IsEqualTo(Context context, EditText other) {
        super(context);
        mOther = other;
    }

    public static Validation build(Context context, EditText other) {
        return new IsEqualTo(context, other);
    }

    @Override
    public ValidationResult validate(Field field) {
        boolean valid = field.getTextView().getText().toString()
                .equals(mOther.getText().toString());
        return new ValidationResult(valid, mContext.getString(R.string.validation_is_equal_to),
                field.getTextView());
    }
}
