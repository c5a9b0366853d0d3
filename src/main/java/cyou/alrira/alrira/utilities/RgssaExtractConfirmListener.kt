/*
 * Click callback that dismisses the dialog given at construction, then starts extraction of the
 * stored file through FileUtils.extractRGSSAWithProgress with the stored context.
 */
package cyou.alrira.alrira.utilities

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import java.io.File

internal class RgssaExtractConfirmListener(private val dialog: MaterialDialog,
                                  private val context: Context,
                                  private val file: File
) : (MaterialDialog) -> Unit {
    override fun invoke(it: MaterialDialog) {
        dialog.dismiss()
        //start work
        FileUtils.extractRGSSAWithProgress(file, context)
    }
}
