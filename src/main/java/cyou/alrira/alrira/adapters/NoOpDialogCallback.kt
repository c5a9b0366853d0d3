package cyou.alrira.alrira.adapters

import com.afollestad.materialdialogs.MaterialDialog

// Dialog callback that does nothing
val NoOpDialogCallback: (MaterialDialog) -> Unit = {}
