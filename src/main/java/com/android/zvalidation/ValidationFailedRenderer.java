/*
 * Contract for showing validation failures and clearing them again.
 */
package com.android.zvalidation;

public interface ValidationFailedRenderer {

    void showErrorMessage(ValidationResult result);
    void clear();
}
