/*
 * Property delegates backed by one private SharedPreferences file. DelegatesExt.preference builds
 * a Preference whose stored type is decided by the type of the default value. Only Boolean and Int
 * defaults work; any other type throws on the first read or write.
 */
package com.calvonex.smart.guilin.m.extension

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

object DelegatesExt {
    fun <T> preference(context: Context, name: String, default: T) = Preference(context, name, default)
}

/** A property kept in SharedPreferences (Boolean or Int); writes are committed at once. */
class Preference<T>(private val context: Context, private val name: String, private val default: T)
    : ReadWriteProperty<Any?, T> {

    /**
     * This is a getter, so every read and write asks the context for the file again.
     */
    private val prefs: SharedPreferences
        get() = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = with(prefs) {
        // The branch is chosen by the default's type, not by what is stored. A key saved earlier
        // under another type makes SharedPreferences throw ClassCastException.
        when (default) {
            is Boolean -> getBoolean(name, default)
            is Int -> getInt(name, default)
            else -> throw IllegalArgumentException("Unsupported preference type")
        } as T
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val editor = prefs.edit()
        when (value) {
            is Boolean -> editor.putBoolean(name, value)
            is Int -> editor.putInt(name, value)
            else -> throw IllegalArgumentException("Unsupported preference type")
        }
        // commit writes synchronously and blocks the calling thread until the write finishes. Its
        // success flag is ignored.
        editor.commit()
    }

    companion object {
        private const val PREFS_NAME = "guilin_prefs"
    }
}
