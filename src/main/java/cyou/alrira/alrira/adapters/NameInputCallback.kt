/*
 * Stores the text typed into the dialog as the game list adapter's query; the dialog itself is not
 * used.
 */
package cyou.alrira.alrira.adapters

import com.afollestad.materialdialogs.MaterialDialog

class NameInputCallback(val adapter: GameListAdapter) : Function2<MaterialDialog, CharSequence, Unit> {

    override operator fun invoke(dialog: MaterialDialog, text: CharSequence) {
        this.adapter.query = text.toString()
    }

}
