/*
 * Stores the selected vertical alignment key under "verticalScreenAlign" in the rpg map of the
 * shared settings, then passes the updated settings to SettingsFactory.save.
 */
package cyou.alrira.alrira.fragments

import cyou.alrira.commons.models.PrimitiveData
import cyou.alrira.commons.models.Settings
import cyou.alrira.alrira.models.SettingsFactory
import kotlin.jvm.internal.Ref

internal class VerticalScreenAlignSetter(
    private val settings: Ref.ObjectRef<Settings>,
    private val verticalScreenAlignmentKeys: List<String>,
    private val index: Int,
) {
    suspend operator fun invoke() {
        // Example: index 5 with 3 keys yields 2; negative indexes stay unclamped and throw.
        val safeIndex = minOf(index, verticalScreenAlignmentKeys.size - 1)
        settings.element.rpg["verticalScreenAlign"] = PrimitiveData(null, verticalScreenAlignmentKeys[safeIndex], null)
        SettingsFactory.save(settings.element, null)
    }
}
