/*
 * A MaterialDialog callback that ignores its dialog and does nothing.
 */
package cyou.alrira.alrira.adapters

import com.afollestad.materialdialogs.MaterialDialog

val NoopDialogCallback = { _: MaterialDialog -> }
