/*
 * Routes a click to one of four actions chosen by impl, casting target to the type that action
 * needs. impl 0 navigates from the catalog game screen to its reviews, 1 calls a
 * ReviewDialogLauncher, 2 builds the login dialog, and any other value builds the catalog sources
 * dialog. The two dialog branches inflate a custom layout, look up its views and give them to
 * other listener classes that do the actual work. This class only wires those listeners and then
 * shows the dialog. A target of the wrong type fails with ClassCastException at click time, not
 * when the listener is built.
 */
package cyou.alrira.alrira.fragments

import android.view.View
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.navigation.fragment.findNavController
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import cyou.alrira.alrira.R
import dialogs.SafeDialog
import app.AppHelpers
import cyou.alrira.commons.models.getStringSetting
import kotlin.jvm.internal.Ref

/**
 * target is typed Any because each branch expects a different fragment type.
 */
class FragmentClickListener(
    val target: Any,
    val impl: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (impl) {
            // Navigation throws if the current destination has no action with this id, so this
            // only works while the catalog game screen is showing.
            0 -> (target as CatalogGameFragment).findNavController().navigate(R.id.action_catalogGameFragment_to_catalogReviewsFragment)
            1 -> {
                val fragment = target as ReviewDialogLauncher
                // Passes the most-recent-reviews title resource, an empty string and 5 as the
                // launcher's three arguments.
                fragment.invoke(R.string.most_recent_reviews,
                        "",
                        5)
            }
            2 -> {
                val fragment = target as CatalogHomeFragment
                // requireContext throws IllegalStateException if the fragment is no longer
                // attached when the click arrives.
                val materialDialog = MaterialDialog(fragment.requireContext())
                materialDialog.customView(
                    R.layout.dialog_launcher_microsoft_login
                )

                // getCustomView returns the layout set by customView just above, so every
                // findViewById below depends on that call coming first.
                val customView = materialDialog.getCustomView()
                val tutorialLayout: ConstraintLayout = customView.findViewById(R.id.tutorialLayout)
                val processLayout: ConstraintLayout = customView.findViewById(R.id.processLayout)

                // The dialog always opens on the tutorial page. processLayout stays hidden until a
                // LayoutToggleListener or the submit listener changes the pages.
                tutorialLayout.visibility = View.VISIBLE
                processLayout.visibility = View.GONE

                val otpText: TextInputLayout = customView.findViewById(R.id.otpText)
                val linkText: TextInputLayout = customView.findViewById(R.id.linkText)
                val tutorialBtn: MaterialButton = customView.findViewById(R.id.tutorialBtn)
                val importBtn: MaterialButton = customView.findViewById(R.id.importBtn)

                val crossplayCodeText: TextInputLayout = customView.findViewById(R.id.crossplayCodeText)
                val platformText: TextInputLayout = customView.findViewById(R.id.platformText)
                val uuidText: TextInputLayout = customView.findViewById(R.id.uuidText)
                val edittedTokenText: TextInputLayout = customView.findViewById(R.id.edittedTokenText)
                val otpValidateButton: MaterialButton = customView.findViewById(R.id.otpValidateButton)

                val nextPageBtn: MaterialButton = customView.findViewById(R.id.nextPageBtn)

                // importBtn and nextPageBtn both switch pages through LayoutToggleListener, using
                // impl 0 and 1 respectively.
                importBtn.setOnClickListener(
                    LayoutToggleListener(tutorialLayout, processLayout, 0),
                )

                // The tutorial button gets the OTP and link fields together with the dialog
                // itself, so its listener can read the fields and act on the dialog.
                tutorialBtn.setOnClickListener(
                    DialogClickListener(otpText, linkText, fragment, materialDialog, 0),
                )

                nextPageBtn.setOnClickListener(
                    LayoutToggleListener(tutorialLayout, processLayout, 1),
                )

                // The validate button gets all four input fields and both page layouts, so the
                // submit listener can read the input and change pages.
                otpValidateButton.setOnClickListener(
                    LoginSubmitListener(
                        crossplayCodeText,
                        platformText,
                        uuidText,
                        edittedTokenText,
                        fragment,
                        tutorialLayout,
                        processLayout,
                    ),
                )

                // Shown only after every button has its listener, so no button is live without a
                // handler.
                materialDialog.show()
            }
            else -> {
                // Handles every impl other than 0, 1 and 2, including negative values.
                val fragment = target as CatalogListFragment
                val materialDialog = MaterialDialog(fragment.requireContext())
                materialDialog.customView(
                    R.layout.dialog_catalog_list_sources
                )

                val customView = materialDialog.getCustomView()
                val okBtn: MaterialButton = customView.findViewById(R.id.okBtn)
                val refreshButton: MaterialButton = customView.findViewById(R.id.refreshButton)
                val dialogCatalogManageButton: MaterialButton = customView.findViewById(R.id.dialogCatalogManageButton)
                val addBtn: MaterialButton = customView.findViewById(R.id.addBtn)
                val publicCreatorsCheckbox: MaterialCheckBox = customView.findViewById(R.id.publicCreatorsCheckbox)
                val linkText: com.google.android.material.textfield.TextInputLayout = customView.findViewById(R.id.linkText)

                // The refresh dialog sits in a Ref.ObjectRef so that both sort tasks below
                // share one holder.
                val refreshDialog = Ref.ObjectRef<MaterialDialog?>()
                // The progress dialog is built here but not shown. The two tasks below hold it
                // through refreshDialog.
                refreshDialog.element = SafeDialog(fragment.requireContext())
                    .customView(
                        R.layout.progress_bar_dialog
                    )

                val refreshDialogView = refreshDialog.element!!.getCustomView()
                // The description text is hidden and the bar is set to indeterminate, so the
                // dialog shows a spinner with no message and no progress count.
                refreshDialogView.findViewById<MaterialTextView>(R.id.descriptionTextView)
                    .visibility = View.GONE

                refreshDialogView.findViewById<ProgressBar>(R.id.progressBar)
                    .isIndeterminate = true

                val sortList = fragment.requireContext()
                    .resources
                    .getStringArray(
                        R.array.catalog_sort
                    )

                // Invoked once right away, then given to the add listener so it can run again
                // after later changes.
                val addButtonAction = SummaryTextUpdater(fragment, addBtn, 1)
                addButtonAction.invoke()

                addBtn.setOnClickListener(
                    ListActionClickListener(fragment, sortList, addButtonAction, 0),
                )

                // Read through the dialog's context, which was created from the same fragment
                // context as sortList above.
                val sortValues = materialDialog.context
                    .resources
                    .getStringArray(
                        R.array.catalog_sort_values
                    )
                    .toList()

                // A non-blank sortMode on the fragment takes precedence over the stored setting.
                // For example, sortMode "" or "  " falls through to the "catalogSort" setting, and
                // sortValues[0] is its fallback. An empty catalog_sort_values array would throw
                // only on this path.
                val defaultSort = if (fragment.sortMode.isNotBlank()) {
                    fragment.sortMode
                } else {
                    getStringSetting(
                        AppHelpers
                            .getSettings()
                            .app,
                        "catalogSort",
                        sortValues[0],
                    )
                }

                // The button shows the raw sort value, not an entry from sortList.
                dialogCatalogManageButton.text = defaultSort

                // DialogClickListener impl 1 receives the sort values, the current choice and this
                // button, so it can pick a new sort and update the button.
                dialogCatalogManageButton.setOnClickListener(
                    DialogClickListener(
                        fragment,
                        sortValues,
                        defaultSort,
                        dialogCatalogManageButton,
                        1,
                    ),
                )

                // The reset is bound to the sort values and the sort button. The okBtn task instead
                // gets linkText and the checkbox. Both share the same refreshDialog holder.
                val fetchSources = SortApplyTask(
                    fragment,
                    sortValues,
                    dialogCatalogManageButton,
                    refreshDialog,
                )

                // refreshButton runs the sort task with the values and the sort button, while
                // okBtn's task gets the link field and the checkbox instead.
                refreshButton.setOnClickListener(fetchSources)

                okBtn.setOnClickListener(
                    SortCheckboxTask(
                        materialDialog,
                        linkText,
                        publicCreatorsCheckbox,
                        fragment,
                        refreshDialog,
                    ),
                )

                materialDialog.show()
            }
        }
    }
}
