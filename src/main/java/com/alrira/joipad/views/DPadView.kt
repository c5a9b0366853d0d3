/*
 * Holds a direction set of eight compass points plus UNKNOWN, and two key-code callbacks that do
 * nothing.
 */
package com.alrira.joipad.views

class DPadView {
    enum class Direction {
        UP, UP_RIGHT, RIGHT, DOWN_RIGHT, DOWN, DOWN_LEFT, LEFT, UP_LEFT, UNKNOWN
    }

    object OnDownLambda: (Int) -> Unit {
        override fun invoke(keyCode: Int) {}
    }

    object OnUpLambda: (Int) -> Unit {
        override fun invoke(keyCode: Int) {}
    }

}
