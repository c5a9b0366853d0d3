/*
 * Handles settings screen clicks by type and shares the Settings, through settingsRef, with the
 * callbacks it creates. Type 0 reloads the default settings on an IO coroutine and then runs
 * SettingsActionCallback mode 0. Type 1 asks for confirmation only when the content filter switch
 * is off. Any other type opens a file chooser at storagePath, and its OK and Cancel buttons set or
 * clear the custom font through CustomFontCallback.
 */
package cyou.alrira.alrira.fragments

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.fileChooser
import cyou.alrira.commons.models.Settings
import cyou.alrira.alrira.R
import dialogs.SafeDialog
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SettingsClickListener(
    private val type: Int,
    private val settingsFragment: SettingsFragment,
    private val settingsRef: Ref.ObjectRef<Settings>
) : View.OnClickListener {

    /**
     * The two-argument form uses type 0, the default-settings reload.
     */
    constructor(settingsRef: Ref.ObjectRef<Settings>, settingsFragment: SettingsFragment) :
        this(0, settingsFragment, settingsRef)

    override fun onClick(v: View?) {
        when (type) {
            0 -> {
                // invokeOnCompletion runs its handler once the coroutine ends, including when the
                // reload throws.
                CoroutineScope(Dispatchers.IO).launch {
                    settingsFragment.reloadDefaultSettings(settingsRef)
                }.invokeOnCompletion(SettingsActionCallback(settingsFragment, 0))
            }
            1 -> {
                if (!settingsFragment.contentFilterSwitch.isChecked) {
                    MaterialDialog(settingsFragment.requireContext())
                        .apply {
                            message(R.string.are_you_sure)
                            positiveButton(R.string.yes, click = { FilterAndDialogHandler(settingsRef, 2)(it) })
                            negativeButton(R.string.no, click = SettingsActionCallback(settingsFragment, 1))
                        }.show()
                }
            }
            else -> {
                // MultiActionDialogCallback mode 12 decides which files the chooser lists, and its
                // result is cast to Boolean.
                val filter: (File) -> Boolean = { MultiActionDialogCallback(12)(it) as Boolean }

                SafeDialog(settingsFragment.requireContext()).apply {
                    title(R.string.choose)
                    fileChooser(
                        settingsFragment.requireContext(),
                        File(settingsFragment.storagePath),
                        filter = filter,
                        selection = FileChooserCallback(0)
                    )
                    positiveButton(R.string.ok, click = CustomFontCallback(0, settingsFragment, settingsRef))
                    negativeButton(R.string.cancel, click = CustomFontCallback(1, settingsFragment, settingsRef))
                }.show()
            }
        }
    }
}
