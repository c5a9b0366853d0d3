package cyou.alrira.alrira.fragments

import cyou.alrira.commons.models.PrimitiveData
import cyou.alrira.commons.models.Settings
import cyou.alrira.alrira.models.SettingsFactory
import kotlin.jvm.internal.Ref

private suspend fun SettingsFragment.updateScreenTimeout(
    settings: Ref.ObjectRef<Settings?>,
    timeoutMap: Map<String, Int>,
    text: CharSequence
) {
    // Text that has no entry in timeoutMap stores the C.g0(0) value instead of failing.
    settings.element!!.app.put(
        "screenTimeout",
        timeoutMap[text]?.let { PrimitiveData(it, null, null) } ?: androidx.work.C.g0(0)
    )
    SettingsFactory.save(settings.element!!, null)
}
