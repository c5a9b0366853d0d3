/*
 * Records the chosen quality key under "quality" in the shared settings' ruffle map and saves
 * afterwards.
 */
package cyou.alrira.alrira.fragments

import cyou.alrira.commons.models.PrimitiveData
import cyou.alrira.commons.models.Settings
import cyou.alrira.alrira.models.SettingsFactory
import kotlin.jvm.internal.Ref

internal class QualitySetter(
    private val settings: Ref.ObjectRef<Settings>,
    private val qualityKeys: List<String>,
    private val index: Int,
) {
    suspend operator fun invoke() {
        // The write comes before the save so the saved settings include it; an oversized index
        // uses the last key.
        settings.element.ruffle["quality"] = PrimitiveData(null, qualityKeys[index.coerceAtMost(qualityKeys.size - 1)], null)
        SettingsFactory.save(settings.element, null)
    }
}
