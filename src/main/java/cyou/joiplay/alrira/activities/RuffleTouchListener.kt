package cyou.joiplay.alrira.activities

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

/** As in the other players: moves are consumed, so the page doesn't scroll; taps reach the player. */
class RuffleTouchListener : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent): Boolean = event.action == MotionEvent.ACTION_MOVE
}
