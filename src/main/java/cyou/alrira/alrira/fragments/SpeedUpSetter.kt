/*
 * Writes the chosen speed-up value under "speedUp" in the shared settings' rpg map, then saves
 * them.
 */
package cyou.alrira.alrira.fragments

import cyou.alrira.commons.models.PrimitiveData
import cyou.alrira.commons.models.Settings
import cyou.alrira.alrira.models.SettingsFactory
import kotlin.jvm.internal.Ref

internal class SpeedUpSetter(
    private val settings: Ref.ObjectRef<Settings>,
    private val speedUpValues: List<String>,
    private val index: Int,
) {
    suspend operator fun invoke() {
        // safeIndex caps at the last value: index 3 with 2 values gives 1; an empty list gives -1
        // and throws.
        val safeIndex = minOf(index, speedUpValues.size - 1)
        settings.element.rpg["speedUp"] = PrimitiveData(null, speedUpValues[safeIndex], null)
        SettingsFactory.save(settings.element, null)
    }
}
