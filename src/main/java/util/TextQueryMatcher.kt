/*
 * Compares text spans with a stored query string and also returns that string as SQL; mode only
 * changes toString.
 */
package util

import android.text.TextUtils
import sqlite.SqlProgram
import sqlite.SqlQuery

class TextQueryMatcher : SpanProcessor, SqlQuery {
    val mode: Int
    var query: String? = null

    constructor() : super() {
        mode = 3
    }

    constructor(query: String) {
        mode = 1
        this.query = query
    }

    constructor(query: String?, mode: Int) {
        this.mode = mode
        this.query = query
    }

    override fun bindTo(program: SqlProgram) {}

    override fun handle(sequence: CharSequence, start: Int, end: Int, match: MatchInfo): Boolean {
        if (TextUtils.equals(sequence.subSequence(start, end), query)) {
            // (flags and 3) or 4 keeps the two low bits and sets the 4 bit: flags 9 becomes 1 or 4
            // = 5; a null query never matches.
            match.flags = match.flags and 3 or 4
            return false
        }
        return true
    }

    override fun getSql(): String? {
        return query
    }

    override fun getResult(): Any {
        return this
    }

    override fun toString(): String {
        return when (mode) {
            2 -> "<$query>"
            else -> super.toString()
        }
    }

}
