/*
 * Wraps a two-number progress report (extracted, total) into an onProgress call that also receives
 * the installer activity and a shared float holder.
 */
package cyou.alrira.alrira.installer

import kotlin.jvm.internal.Ref

class ExtractProgressCallback(
        private val activity: InstallerActivity,
        private val progress: Ref.FloatRef,

        ) : (Long, Long) -> Unit {

        override fun invoke(extracted: Long, total: Long) {
                onProgress(activity, progress, extracted, total)
        }
}
