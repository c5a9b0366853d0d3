/*
 * Turns a tap on a catalog entry into navigation. The entry goes into a Bundle under "game", and
 * the host CatalogActivity's nav controller opens the game creator when createGame is TYPE_CREATE,
 * or the download destination for any other value.
 */
package cyou.alrira.alrira.adapters

import android.content.Context
import android.os.Bundle
import android.view.View
import cyou.alrira.alrira.R
import cyou.alrira.alrira.activities.CatalogActivity
import cyou.alrira.alrira.utilities.GameEntry

class CatalogClickListener(private val context: Context, private val entry: GameEntry, private val createGame: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        val args = Bundle()

        when (createGame) {
            TYPE_CREATE -> {
                // The context must be a CatalogActivity: both branches cast it, and the cast
                // throws ClassCastException for any other Context.
                context as CatalogActivity

                val args = Bundle()
                args.putSerializable("game", entry)
                context.getNavController().navigate(R.id.actionGameCreator, args)
            }

            else -> {
                args.putSerializable("game", entry)
                (context as CatalogActivity).getNavController().navigate(R.id.actionDownload, args)
            }
        }
    }

    companion object {
        const val TYPE_CREATE = 0

        const val TYPE_DOWNLOAD = 1
    }
}
