/*
 * Stores the timeout value that matches the chosen label in the app settings map, then saves the
 * whole Settings object.
 */
package cyou.alrira.alrira.fragments

import cyou.alrira.commons.models.PrimitiveData
import cyou.alrira.commons.models.Settings
import cyou.alrira.alrira.models.SettingsFactory
import kotlin.jvm.internal.Ref

suspend fun SettingsFragment.updateScreenTimeout(
    settings: Ref.ObjectRef<Settings>,
    timeoutMap: Map<String, Int>,
    text: CharSequence
) {
    // Text that has no entry in timeoutMap stores 0 instead of failing.
    settings.element.app.put(
        "screenTimeout",
        timeoutMap[text]?.let { PrimitiveData(it, null, null) } ?: PrimitiveData(0, null, null)
    )
    // Saves with null rather than currentGame, unlike reloadDefaultSettings.
    SettingsFactory.save(settings.element, null)
}
