package cyou.alrira.alrira.fragments

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.button.MaterialButton
import app.AppHelpers
import cyou.alrira.commons.models.getStringSetting
import kotlin.jvm.internal.Ref

/**
 * Clears the pending items, applies the saved sort order to the sorting
 * button (when there is one) and the adapter, then dismisses the progress dialog.
 */
class FilterSortTask(
    private val fragment: LauncherFragment,
    private val sortList: List<String>,
    private val sortingButton: MaterialButton?,
    private val progressDialog: Ref.ObjectRef<MaterialDialog>,
) {
    operator fun invoke() {
        fragment.pendingItems.clear()

        // sortList[0] throws IndexOutOfBoundsException on an empty list, so sortList must hold at
        // least one entry.
        val sortBy = getStringSetting(
            AppHelpers.getSettings().app,
            "sort",
            sortList[0],
        )

        sortingButton?.text = sortBy
        fragment.adapter.applyParentFilter()
        fragment.adapter.sortGames(fragment.requireContext(), sortBy)
        // Dismissed last, so the progress dialog stays up until filtering and sorting are done.
        progressDialog.element.dismiss()
    }
}
