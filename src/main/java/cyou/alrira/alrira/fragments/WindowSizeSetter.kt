/*
 * Records the chosen window size value in the shared settings' rpg map under "windowSize" and
 * saves the result.
 */
package cyou.alrira.alrira.fragments

import cyou.alrira.commons.models.PrimitiveData
import cyou.alrira.commons.models.Settings
import cyou.alrira.alrira.models.SettingsFactory
import kotlin.jvm.internal.Ref

internal class WindowSizeSetter(
    private val settings: Ref.ObjectRef<Settings>,
    private val windowSizeValues: List<String>,
    private val index: Int,
) {
    suspend operator fun invoke() {
        // Only the upper bound is clamped, so index 10 with 4 values reads index 3; an empty list
        // throws.
        val safeIndex = minOf(index, windowSizeValues.size - 1)
        settings.element.rpg["windowSize"] = PrimitiveData(null, windowSizeValues[safeIndex], null)
        SettingsFactory.save(settings.element, null)
    }
}
