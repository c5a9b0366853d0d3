/*
 * Writes the selected font scale into the shared settings' rpg map under "fontScale", then saves
 * those settings.
 */
package cyou.alrira.alrira.fragments

import cyou.alrira.commons.models.PrimitiveData
import cyou.alrira.commons.models.Settings
import cyou.alrira.alrira.models.SettingsFactory
import kotlin.jvm.internal.Ref

internal class FontScaleSetter(
    private val settings: Ref.ObjectRef<Settings>,
    private val fontScaleValues: List<String>,
    private val index: Int,
) {
    suspend operator fun invoke() {
        // Clamps only from above: index 7 with 3 values uses 2; an empty list throws.
        val safeIndex = minOf(index, fontScaleValues.size - 1)
        settings.element.rpg["fontScale"] = PrimitiveData(null, fontScaleValues[safeIndex], null)
        SettingsFactory.save(settings.element, null)
    }
}
