/*
 * Applies seek bar moves to one button's height. Each progress step stores view.sdpToPx(progress)
 * as the height, shows the raw progress in the label and redraws the bar and gamepad view. The
 * layout is saved only when the user releases the thumb.
 */
package cyou.joiplay.commons.joipad

import android.widget.SeekBar
import android.widget.TextView
import cyou.alrira.commons.joipad.VirtualGamepadView
import cyou.joiplay.commons.R as AppResources

class HeightSeekBarListener(
    val seekBar: SeekBar,
    val label: TextView,
    val settings: GamepadButton,
    val view: VirtualGamepadView
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        val dp = view.sdpToPx(progress)
        settings.height = dp
        label.text = this.seekBar.getResources().getString(AppResources.string.height_dp, progress)
        this.seekBar.invalidate()
        view.invalidate()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        view.saveLayout()
    }
}
