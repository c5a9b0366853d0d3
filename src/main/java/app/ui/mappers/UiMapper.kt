/*
 * Packs many small one-argument functions into a single Mapper type, picking the function by the
 * kind fixed at construction. Each branch casts its argument to the type it expects, so a value of
 * another type fails with a cast exception instead of yielding null. Any kind outside 0..27 falls
 * to the last branch, which treats the argument as a Char.
 */
package app.ui.mappers

import fragments.FragmentTagList
import creation.InitializerExtras
import navigation.Destination
import navigation.DestinationGraph
import navigation.NavigationController
import navigation.NavigationViewModel

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import android.view.View

import androidx.lifecycle.k0_2
import androidx.navigation.R

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.color.view.PreviewFrameView
import com.afollestad.materialdialogs.internal.list.DialogRecyclerView
import com.afollestad.materialdialogs.internal.main.DialogScrollView

import cyou.joiplay.commons.joipad.ButtonLayoutEntry
import cyou.joiplay.alrira.models.SettingsFactory
import cyou.joiplay.alrira.utilities.GameUtils

import builders.ConfigBuilder

import functions.Mapper

import savedstate.SavedStateModel

import java.lang.ref.WeakReference

/** Single-argument callback whose behaviour is selected by [kind]. */
class UiMapper(val kind: Int) : Mapper {

    override fun invoke(o: Any?): Any? {
        return when (kind) {
            0 -> DialogScrollView.a(o as DialogScrollView)
            1, 2, 3 -> {
                // The cast only checks the type; the Uri is otherwise ignored and Unit is
                // returned.
                o as Uri
                Unit
            }
            4 -> SettingsFactory.configureFormat(o as ConfigBuilder)
            5 -> SettingsFactory.configureAlternateFormat(o as ConfigBuilder)
            6 -> SettingsFactory.configureBaseFormat(o as ConfigBuilder)
            // Unwraps a single layer: a Context that is not a ContextWrapper yields null, and a
            // nested wrapper yields its immediate base, not the innermost one.
            7, 8, 10 -> ((o as Context) as? ContextWrapper)?.baseContext
            9 -> {
                o as InitializerExtras
                NavigationViewModel()
            }
            11 -> (o as Context) as? Activity
            12 -> (o as Destination).parent
            13 -> {
                val destination = o as Destination
                if (destination is DestinationGraph) {
                    // Returns the graph's start destination node; a destination that is not a
                    // graph has no start node and yields null.
                    destination.findNode(destination.graphImpl.startDestId)
                } else {
                    null
                }
            }
            14 -> (o as View).parent as? View
            15 -> {
                // The controller may be stored directly or through a WeakReference, and a
                // reference that has already been cleared also yields null.
                when (val tag = (o as View).getTag(R.id.nav_controller_view_tag)) {
                    is WeakReference<*> -> tag.get() as NavigationController?
                    is NavigationController -> tag
                    else -> null
                }
            }
            16 -> {
                o as InitializerExtras
                FragmentTagList.TagViewModel()
            }
            17 -> SavedStateModel(k0_2.c(o as InitializerExtras))
            18, 19 -> {
                val destination = o as Destination
                val parent = destination.parent
                // Returns the parent only when this destination is its parent's start destination,
                // as with id 5 inside a graph whose start id is 5; otherwise, or with no parent,
                // it yields null.
                if (parent != null && parent.graphImpl.startDestId == destination.impl.id) parent else null
            }
            20 -> (o as Destination).impl.id
            21 -> PreviewFrameView.c(o as Int)
            22 -> DialogRecyclerView.s(o as DialogRecyclerView)
            23 -> (o as ButtonLayoutEntry).value
            24 -> (o as ButtonLayoutEntry).key
            25 -> {
                // The cast is nullable, so a null argument means success and nothing is logged.
                val error = o as Throwable?
                if (error != null) {
                    GameUtils.log("Could not write device and game information.")
                }
                Unit
            }
            26 -> {
                (o as MaterialDialog).cancel()
                Unit
            }
            // Unlike the other branches this returns a Boolean, true only for a null argument.
            27 -> o == null
            else -> (o as Char) == '-'
        }
    }
}
