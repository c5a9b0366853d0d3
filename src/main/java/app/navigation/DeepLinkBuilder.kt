/*
 * Holds five untyped fields whose meaning depends on the constructor. An instance acts as a
 * navigation deep-link builder, a request builder with method, body and headers, a keyed value
 * store that pushes updates into flows, or a loader for a suffix list asset. Methods cast the
 * fields to the types their matching constructor stored, so they expect an instance built by that
 * constructor. For deep links, the destinations in fifth are resolved against the graph in fourth
 * by breadth-first search and turned into intent extras on a task stack.
 */
package app.navigation

import E2.g_2

import N.o_2

import W.t_2
import W.v_2
import W.x
import W.z_2

import Y.k_2

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.work.C

import coil.fetch.f

import jakarta.xml.bind.b_2

import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.flow.D0_2
import kotlinx.coroutines.flow.Q0_2

import okio.ByteString

import savedstate.StateProvider

import u2.c_2
import u2.n_2

import v.A_2

import app.ui.mappers.UiMapper

// The fields are shared by several builder roles; each constructor decides what they hold.
class DeepLinkBuilder {

    var first: Any? = null
    var second: Any? = null
    var fifth: Any? = null
    var fourth: Any? = null
    var third: Any? = null

    constructor(kind: Int) {
        when (kind) {
            // Kind 6 prepares request state: an empty map, the method "GET", and the container in
            // second that setHeader and setCacheControl edit.
            6 -> {
                fourth = emptyMap<Any, Any>()
                fifth = "GET"
                second = d3.a_2()
            }

            else -> {
                // Every other kind prepares the suffix loader: readPublicSuffixList releases the
                // latch in second once and opens the asset named in fifth.
                first = AtomicBoolean(false)
                second = CountDownLatch(1)
                fifth = "PublicSuffixDatabase.list"
            }
        }
    }

    constructor(map: Map<String, Any?>) {
        // The incoming map is copied, so setValue never writes into the caller's map; third and
        // fourth start empty and hold flows under the same keys as first.
        first = map.toMutableMap()
        second = LinkedHashMap<Any?, Any?>()
        third = LinkedHashMap<Any?, Any?>()
        fourth = LinkedHashMap<Any?, Any?>()
        fifth = StateProvider(this, 0)
    }

    constructor(navController: z_2) {
        val context = navController.a
        first = context
        second = o_2(context, 1)
        // Walks a sequence seeded with the context and takes the first element the mappers yield
        // as an Activity. Without one, it falls back to the package launch intent, or to an empty
        // Intent.
        val activity = generateSequence<Any>(context, UiMapper(10))
            .mapNotNull(UiMapper(11))
            .firstOrNull() as Activity?
        var intent: Intent
        if (activity != null) {
            intent = Intent(context, activity.javaClass)
        } else {
            intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent()
        }
        // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK
        intent.addFlags(268468224)
        third = intent
        fifth = ArrayList<Any?>()
        // build and findDestination search the graph stored here, and build throws if it is null.
        fourth = navController.b.g()
    }

    constructor()

    fun addFetcher(fetcher: f, clazz: Class<*>) {
        (fourth as ArrayList<Any?>).add(Pair(fetcher, clazz))
    }

    fun addDecoder(decoder: q0.a_2, clazz: Class<*>) {
        (second as ArrayList<Any?>).add(Pair(decoder, clazz))
    }

    fun setCacheControl(cacheControl: c_2) {
        val value = cacheControl.toString()
        // An empty Cache-Control value removes the header instead of setting it to an empty
        // string.
        if (value.isEmpty()) {
            (second as d3.a_2).f("Cache-Control")
        } else {
            setHeader("Cache-Control", value)
        }
    }

    fun build(): A_2 {
        val destinations = fifth as ArrayList<*>
        val intent = third as Intent
        val graph = fourth as x?
        if (graph == null) {
            throw IllegalStateException("You must call setGraph() before constructing the deep link")
        }
        if (destinations.isEmpty()) {
            throw IllegalStateException("You must call setDestination() or addDestination() before constructing the deep link")
        }

        // The two lists grow in step, so entry i of the ids and entry i of the arguments always
        // belong to the same pending destination.
        val deepLinkDestinationIds = ArrayList<Int>()
        val deepLinkArgsList = ArrayList<Bundle?>()
        var previousDestination: v_2? = null
        for (index in 0 until destinations.size) {
            val pending = destinations[index] as t_2
            val destinationId = pending.a
            val arguments = pending.b
            val destination = findDestination(destinationId)
            if (destination == null) {
                val displayName = b_2.j(second as o_2, destinationId)
                throw IllegalArgumentException("Navigation destination $displayName cannot be found in the navigation graph $graph")
            }
            // Every id the call returns gets this entry's arguments: if it yields [3, 7] for an
            // entry with bundle B, both 3 and 7 are paired with B. previousDestination comes from
            // the prior loop step and is null on the first.
            for (id in destination.b(previousDestination)) {
                deepLinkDestinationIds.add(id)
                deepLinkArgsList.add(arguments)
            }
            previousDestination = destination
        }
        // The intent, now carrying these extras, is copied into the launch intent below and is
        // also attached to every stacked intent under the deepLinkIntent key.
        intent.putExtra("android-support-nav:controller:deepLinkIds", deepLinkDestinationIds.toIntArray())
        intent.putParcelableArrayListExtra("android-support-nav:controller:deepLinkArgs", deepLinkArgsList)

        val taskStackBuilder = A_2(first as Context)
        val launchIntent = Intent(intent)
        var component: ComponentName? = launchIntent.component
        // Without an explicit component the intent is resolved through the package manager; if
        // that also yields nothing, no component is added before the launch intent.
        if (component == null) {
            component = launchIntent.resolveActivity(taskStackBuilder.h.packageManager)
        }
        if (component != null) {
            taskStackBuilder.a(component)
        }
        val intents = taskStackBuilder.c
        intents.add(launchIntent)
        // Runs after the launch intent is appended, so that copy gets the deep-link extra too.
        for (i in 0 until intents.size) {
            (intents[i] as Intent?)?.putExtra("android-support-nav:controller:deepLinkIntent", intent)
        }
        return taskStackBuilder
    }

    // Breadth-first search through the graph for the destination with the given id
    fun findDestination(destinationId: Int): v_2? {
        // The graph itself is checked first, and the !! throws if fourth is unset. The first match
        // in breadth-first order wins, so a shallower destination beats a deeper one with the same
        // id.
        val queue = ArrayDeque<v_2>()
        val graph = fourth as x?
        queue.addLast(graph!!)
        while (!queue.isEmpty()) {
            val destination = queue.removeFirst()
            if (destination.h.e == destinationId) {
                return destination
            }
            if (destination is x) {
                val iterator = destination.iterator() as k_2
                while (iterator.hasNext()) {
                    queue.addLast(iterator.next() as v_2)
                }
            }
        }
        return null
    }

    // Replaces every header with this name by the given value
    fun setHeader(name: String, value: String) {
        val headers = second as d3.a_2
        a.a_2.v(name)
        a.a_2.w(value, name)
        headers.f(name)
        a.a_2.h(headers, name, value)
    }

    fun setMethod(method: String, body: u2.x?) {
        // require throws IllegalArgumentException. For example, setMethod("POST", null) fails with
        // "method POST must have a request body." A non-null body is accepted only when
        // C.X(method) holds.
        require(method.isNotEmpty()) { "method.isEmpty() == true" }
        if (body == null) {
            require(!(method == "POST" || method == "PUT" || method == "PATCH"
                    || method == "PROPPATCH" || method == "REPORT")) {
                "method ".plus(method).plus(" must have a request body.")
            }
        } else {
            require(C.X(method)) { "method ".plus(method).plus(" must not have a request body.") }
        }
        // The method goes to fifth and the body to third; for kind 6 these start as "GET" and
        // null.
        fifth = method
        third = body
    }

    // Reads both suffix lists from the asset; the latch is released whatever happens
    @Throws(IOException::class)
    fun readPublicSuffixList() {
        try {
            val context = (g_2.a as E2.f?)?.b()
            val assets = context?.assets ?: throw IOException("Platform applicationContext not initialized")
            // Opens the asset named in fifth. Each of the two lists is preceded by an int, read
            // with readInt and passed to n as a count.
            val source = C.F(C.e0(assets.open(fifth as String)))
            val publicSuffixList: ByteString
            val exceptionList: ByteString
            source.use {
                publicSuffixList = it.n(it.readInt().toLong())
                exceptionList = it.n(it.readInt().toLong())
            }
            // Both results are stored under the instance lock, so a reader that synchronizes on
            // this sees them as a pair.
            synchronized(this) {
                third = publicSuffixList
                fourth = exceptionList
            }
        } finally {
            (second as CountDownLatch).countDown()
        }
    }

    /**
     * The value is stored in first even when no flow is registered. Flows found in third or fourth
     * under the same key then receive it through k.
     */
    fun setValue(value: Any?, key: String) {
        (first as LinkedHashMap<String, Any?>).put(key, value)
        val flow = (third as LinkedHashMap<*, *>)[key] as D0_2<*>?
        if (flow != null) {
            (flow as Q0_2<Any?>).k(value)
        }
        val flow2 = (fourth as LinkedHashMap<*, *>)[key] as D0_2<*>?
        if (flow2 != null) {
            (flow2 as Q0_2<Any?>).k(value)
        }
    }

    // Web socket schemes are mapped to their HTTP counterparts
    fun setUrl(url: String) {
        var finalUrl = url
        if (url.startsWith("ws:", ignoreCase = true)) {
            finalUrl = "http:" + url.substring(3)
        } else if (url.startsWith("wss:", ignoreCase = true)) {
            finalUrl = "https:" + url.substring(4)
        }
        val urlBuilder = n_2()
        urlBuilder.c(null, finalUrl)
        first = urlBuilder.a()
    }

    fun verifyDestinations() {
        // Runs the same lookup as build without touching the intent. An empty list passes, and the
        // first id not in the graph throws.
        val destinations = fifth as ArrayList<*>
        for (index in 0 until destinations.size) {
            val destinationId = (destinations[index] as t_2).a
            if (findDestination(destinationId) == null) {
                val displayName = b_2.j(second as o_2, destinationId)
                throw IllegalArgumentException(
                    "Navigation destination $displayName cannot be found in the navigation graph ${fourth as x?}"
                )
            }
        }
    }
}
