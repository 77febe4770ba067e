package de.bralevel.dashface.helper

import android.content.Context
import android.content.res.Configuration

import de.bralevel.dashface.models.CoreModel

import java.util.Locale

/**
 * Sets the locale for the individual resources
 */
object LocaleManager {
    /**
     * Returns a new Context-Object with a specific language
     *
     * @param context Context-Object to be specified
     * @return new Context-Object with a specific language
     */
    fun updateResources(context: Context): Context {
        val coreModel = CoreModel.getInstance()
        val currentLocale = coreModel?.credentials?.currentLocale ?: Util.getSystemLanguage()

        // This changes the process-wide default locale, not just the returned context.
        Locale.setDefault(currentLocale)

        val resources = context.resources
        // A copy keeps the passed context's configuration unchanged.
        val configuration = Configuration(resources.configuration)
        configuration.setLocale(currentLocale)

        return context.createConfigurationContext(configuration)
    }
}
