/*
 * Sets the ruffle "backend" entry from the chosen renderer key, then saves the shared settings
 * object.
 */
package cyou.alrira.alrira.fragments

import cyou.alrira.commons.models.PrimitiveData
import cyou.alrira.commons.models.Settings
import cyou.alrira.alrira.models.SettingsFactory
import kotlin.jvm.internal.Ref

internal class RendererBackendSetter(
    private val settings: Ref.ObjectRef<Settings>,
    private val rendererKeys: List<String>,
    private val index: Int,
) {
    suspend operator fun invoke() {
        // For example, index 9 over 3 keys reads rendererKeys[2]; negative indexes are not clamped
        // and throw.
        settings.element.ruffle["backend"] = PrimitiveData(null, rendererKeys[index.coerceAtMost(rendererKeys.size - 1)], null)
        SettingsFactory.save(settings.element, null)
    }
}
