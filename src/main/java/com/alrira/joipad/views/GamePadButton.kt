package com.alrira.joipad.views

class GamePadButton {

    /**
     * Key-down handler that does nothing with the key code passed in.
     */
    object OnKeyDownLambda: (Int) -> Unit {
        override fun invoke(keyCode: Int) {
        }
    }

    object OnKeyUpLambda: (Int) -> Unit {
        override fun invoke(keyCode: Int) {
        }
    }

}
