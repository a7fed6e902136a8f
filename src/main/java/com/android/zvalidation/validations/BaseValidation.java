/*
 * Shared base for validations that need a Context, for example to read resources.
 */
package com.android.zvalidation.validations;

import android.content.Context;

abstract class BaseValidation implements  Validation {

    protected Context mContext;

    protected BaseValidation(Context context) {
        mContext = context;
    }
}
