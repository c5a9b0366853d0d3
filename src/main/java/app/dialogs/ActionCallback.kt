/*
 * Runs one of four dialog or lifecycle actions, chosen by kind, on the three values captured at
 * construction; each branch casts them to the types it needs and throws ClassCastException if they
 * don't match. Kind 0 stores a chosen file path in game options. Kind 1 attaches an observer to a
 * fragment's view lifecycle. Kind 2 writes save data under a save folder. Any other kind dismisses
 * a dialog and then extracts an archive.
 */
package app.dialogs

import android.content.Context
import android.util.Base64
import androidx.fragment.app.Fragment
import androidx.lifecycle.H_2
import androidx.lifecycle.I_2
import androidx.lifecycle.Lifecycle
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.selectedFile
import cyou.alrira.alrira.html.NwjsApi
import cyou.alrira.alrira.utilities.FileUtils
import cyou.alrira.alrira.utilities.LogUtils
import dialogs.SafeDialog
import kotlin.jvm.internal.Ref
import navigation.ViewModelHolder
import tags.FragmentTagList
import java.io.File
import java.io.IOException

class ActionCallback(
    @JvmField val kind: Int,
    @JvmField val first: Any,
    @JvmField val second: Any,
    @JvmField val third: Any,
) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        when (kind) {
            0 -> {
                val option = first as GameOptions
                val o = second as Option
                val file = third as MaterialDialog
                p1 as MaterialDialog
                // Falls back to the option's current value when no file was picked; an option name
                // missing from choices changes nothing.
                option.choices[o.name]?.value = file.selectedFile()?.absolutePath ?: o.value
            }
            1 -> {
                val dialog = first as FragmentTagList
                val fragment = second as Fragment
                val tag = third as ViewModelHolder
                p1 as I_2?
                val observerCount = dialog.tagPairs
                // Registers at most once per fragment tag: nothing happens if any pair already
                // carries this fragment's tag or if p1 is null.
                val observed = observerCount.any { it.first == fragment.tag }
                if (p1 != null && !observed) {
                    val lifecycle = fragment.viewLifecycleOwner.lifecycle
                    // Registration is skipped while the view lifecycle is still below CREATED.
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                        lifecycle.a(dialog.observerFactory(tag) as H_2)
                    }
                }
            }
            2 -> {
                val data = first as String
                val js = second as NwjsApi
                val o = third as Ref.ObjectRef<String>
                p1 as MaterialDialog // dialog
                // Data containing the "base64," marker is decoded from the text after that marker,
                // up to any further marker. Other data is written unchanged as text.
                val base64Data =
                    if ("base64," in data) Base64.decode(data.split("base64,")[1], Base64.DEFAULT)
                    else null
                try {
                    // useExecDir picks execDir over sdGameDir.
                    val dir1 = if (js.useExecDir) js.execDir else js.sdGameDir
                    val saveDir = File(NwjsApi.normalizeSegments(dir1!!.absolutePath) + File.separator + "save")
                    if (!saveDir.exists()) saveDir.mkdirs()
                    val file = File(saveDir.absolutePath + File.separator + o.element)
                    // Rejects names that resolve outside the save folder, so "../x" canonicalizes
                    // to a sibling of save and throws. The separator suffix also stops a folder
                    // such as "save2" from passing the prefix check.
                    if (!file.canonicalPath.startsWith(saveDir.canonicalPath + File.separator)) {
                        throw IOException("Invalid save file name ${o.element}")
                    }
                    if (base64Data != null) {
                        file.writeBytes(base64Data)
                    } else {
                        file.bufferedWriter(bufferSize = 2048).use { it.write(data) }
                    }
                } catch (e: IOException) {
                    // Write failures are only logged.
                    LogUtils.logMessage("NWJSApi : Cant write save ${e.message}")
                }
            }
            else -> {
                val dialog = first as SafeDialog
                val context = second as Context
                val file = third as java.io.File
                p1 as MaterialDialog // materialDialog
                // The dialog is dismissed before extraction starts.
                dialog.dismiss()
                FileUtils.extractRgssaWithProgress(file, context)
            }
        }
    }
}
