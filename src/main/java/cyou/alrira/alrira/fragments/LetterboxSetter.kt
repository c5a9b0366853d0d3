/*
 * Writes the chosen letterbox key into the shared settings' ruffle map under "letterbox", then
 * saves them.
 */
package cyou.alrira.alrira.fragments

import cyou.alrira.commons.models.PrimitiveData
import cyou.alrira.commons.models.Settings
import cyou.alrira.alrira.models.SettingsFactory
import kotlin.jvm.internal.Ref

internal class LetterboxSetter(
    private val settings: Ref.ObjectRef<Settings>,
    private val letterboxKeys: List<String>,
    private val index: Int,
) {
    suspend operator fun invoke() {
        // An index above the last key falls back to the last one; negative indexes or an empty
        // list throw.
        settings.element.ruffle["letterbox"] = PrimitiveData(null, letterboxKeys[index.coerceAtMost(letterboxKeys.size - 1)], null)
        SettingsFactory.save(settings.element, null)
    }
}
