/*
 * Stores the selected load behavior key in the ruffle map of the caller's shared settings, then
 * saves.
 */
package cyou.alrira.alrira.fragments

import cyou.alrira.commons.models.PrimitiveData
import cyou.alrira.commons.models.Settings
import cyou.alrira.alrira.models.SettingsFactory
import kotlin.jvm.internal.Ref

internal class LoadBehaviorSetter(
    private val settings: Ref.ObjectRef<Settings>,
    private val loadBehaviorKeys: List<String>,
    private val index: Int,
) {
    suspend operator fun invoke() {
        // Clamping caps only the upper end: index 4 over 2 keys uses 1; an empty list throws.
        settings.element.ruffle["loadBehavior"] = PrimitiveData(null, loadBehaviorKeys[index.coerceAtMost(loadBehaviorKeys.size - 1)], null)
        SettingsFactory.save(settings.element, null)
    }
}
