/*
 * Sets the app locale to Simplified Chinese for type 1 or US English for type 2, records it in
 * CURRENT_LANGUAGE_TYPE, then applies it to the resources.
 */
package hyz.calvonex.c

import android.content.Context
import com.calvonex.smart.guilin.m.CURRENT_LANGUAGE_TYPE
import java.util.Locale

object LanguageUtil {
    /**
     * 配置App语言
     */
    fun configLanguage(context: Context, languageType: Int) {
        val config = context.resources.configuration
        // Any other type leaves the locale and CURRENT_LANGUAGE_TYPE as they were, but the
        // configuration is still applied below.
        when (languageType) {
            1 -> {
                config.locale = Locale.SIMPLIFIED_CHINESE
                CURRENT_LANGUAGE_TYPE = 1
            }
            2 -> {
                config.locale = Locale.US
                CURRENT_LANGUAGE_TYPE = 2
            }
        }
        context.resources.updateConfiguration(config, null)
    }
}
