/*
 * Applies seek bar moves to one button's corner radius. Each progress step stores
 * view.sdpToPx(progress) on the settings, shows the raw progress in the label and redraws both the
 * bar and the gamepad view. The layout is saved only when the drag ends.
 */
package cyou.joiplay.commons.joipad

import android.widget.SeekBar
import android.widget.TextView
import cyou.alrira.commons.joipad.VirtualGamepadView
import cyou.joiplay.commons.R as AppResources

class CornerRadiusSeekBarListener(
    val seekBar: SeekBar,
    val label: TextView,
    val settings: GamepadButton,
    val view: VirtualGamepadView
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(
        seekBar: SeekBar,
        progress: Int,
        fromUser: Boolean
    ) {
        val dp = view.sdpToPx(progress)
        settings.cornerRadius = dp
        label.text = this.seekBar.getResources().getString(AppResources.string.corner_radius_dp, progress)
        this.seekBar.invalidate()
        view.invalidate()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        view.saveLayout()
    }
}
