/*
 * Reads an EditText's current content as a plain String.
 */
package com.calvonex.smart.guilin.m.extension

import android.widget.EditText

fun EditText.string() = text.toString()
