/*
 * Static helpers that ask the system input method service to show or hide the soft keyboard for a
 * given text view; nothing happens if the service lookup returns null.
 */
package com.android.zvalidation;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

public class FormUtils {

    public static void showKeyboard(Context context, TextView editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, 0);
        }
    }

    public static void hideKeyboard(Context context, TextView editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Hiding uses the view's window token, so the view must be attached to a window for
            // this to have an effect.
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }
}
