/*
 * Puts the chosen scale mode key into the ruffle map of the settings held by the shared reference,
 * then saves.
 */
package cyou.alrira.alrira.fragments

import cyou.alrira.commons.models.PrimitiveData
import cyou.alrira.commons.models.Settings
import cyou.alrira.alrira.models.SettingsFactory
import kotlin.jvm.internal.Ref

internal class ScaleModeSetter(
    private val settings: Ref.ObjectRef<Settings>,
    private val scaleModeKeys: List<String>,
    private val index: Int,
) {
    suspend operator fun invoke() {
        // The change goes through the Ref's element, so the caller sees it; a high out-of-range
        // index picks the last key.
        settings.element.ruffle["scaleMode"] = PrimitiveData(null, scaleModeKeys[index.coerceAtMost(scaleModeKeys.size - 1)], null)
        SettingsFactory.save(settings.element, null)
    }
}
