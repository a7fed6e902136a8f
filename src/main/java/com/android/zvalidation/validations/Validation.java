/*
 * A single rule that checks a Field and reports the outcome as a ValidationResult.
 */
package com.android.zvalidation.validations;

import com.android.zvalidation.Field;
import com.android.zvalidation.ValidationResult;

public interface Validation {

    ValidationResult validate(Field field);
}
