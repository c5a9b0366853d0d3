/*
 * Applies seek bar moves to one button's width, storing view.sdpToPx(progress), showing the raw
 * progress in the label and redrawing; the layout is saved when the drag ends.
 */
package cyou.joiplay.commons.joipad

import android.widget.SeekBar
import android.widget.TextView
import cyou.alrira.commons.joipad.VirtualGamepadView
import cyou.joiplay.commons.R as AppResources

class WidthSeekBarListener(
    val seekBar: SeekBar,
    val label: TextView,
    val settings: GamepadButton,
    val view: VirtualGamepadView
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        val dp = view.sdpToPx(progress)
        settings.width = dp
        // Circles get the same value as their height so they stay round; other shapes change width
        // alone and keep their height.
        if (settings.shape == Shape.CIRCLE) settings.height = dp
        label.text = this.seekBar.getResources().getString(AppResources.string.width_dp, progress)
        this.seekBar.invalidate()
        view.invalidate()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        view.saveLayout()
    }
}
