package cyou.alrira.alrira.fragments

import cyou.alrira.commons.models.PrimitiveData
import cyou.alrira.commons.models.Settings
import cyou.alrira.alrira.models.SettingsFactory
import kotlin.jvm.internal.Ref
import java.io.File

/**
 * switchCase decides what requestMapOrLaunchHandler must be: a List<String> of extensions for 1,
 * a Ref.ObjectRef holding Settings for any other value.
 */
class FilterAndDialogHandler(
    val requestMapOrLaunchHandler: Any?,
    val switchCase: Int
) :
    kotlin.jvm.functions.Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? {
        when (switchCase) {
            1 -> {
                // Directories always pass, files only when their extension is in the list
                val file = it as File
                // The extension is lowercased before the lookup, so the list has to hold lowercase
                // entries to match.
                return if (!file.isDirectory)
                    (requestMapOrLaunchHandler as List<String>).contains(file.extension.lowercase())
                else
                    true
            }

            else -> {
                // Any switchCase other than 1 ends here: it marks the content filter as
                // disabled and saves to the global settings.
                val settings = requestMapOrLaunchHandler as Ref.ObjectRef<Any>
                (settings.element as Settings).app.put("contentFilterDisabled", PrimitiveData(null, null, true))
                SettingsFactory.save(settings.element as Settings, null)
                return Unit
            }
        }
    }
}
