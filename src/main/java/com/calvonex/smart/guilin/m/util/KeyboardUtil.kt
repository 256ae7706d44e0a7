/*
 * Hides the soft keyboard of the window that holds the given EditText, through the system
 * InputMethodManager.
 */
package com.calvonex.smart.guilin.m.util

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

object KeyboardUtil {

    fun closeKeyboard(editText: EditText, context: Context) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flags 0 hide the keyboard whether it was shown implicitly or explicitly.
        imm.hideSoftInputFromWindow(editText.windowToken, 0)
    }
}
