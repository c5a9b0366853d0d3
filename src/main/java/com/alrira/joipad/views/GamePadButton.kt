package com.alrira.joipad.views

import android.content.Context
import android.widget.ImageView

/** A pad button drawn as an image; ViewUtils.setChildrenAlpha fades its image. */
class GamePadButton(context: Context) : ImageView(context) {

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
