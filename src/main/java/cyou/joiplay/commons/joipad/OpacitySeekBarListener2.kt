/*
 * Maps seek bar progress straight onto one button's alpha and redraws, saving the layout only when
 * the drag ends.
 */
package cyou.joiplay.commons.joipad

import android.widget.SeekBar
import android.widget.TextView
import cyou.alrira.commons.joipad.VirtualGamepadView
import cyou.joiplay.commons.R as AppResources

class OpacitySeekBarListener2(
    val seekBar: SeekBar,
    val label: TextView,
    val settings: GamepadButton,
    val view: VirtualGamepadView
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        settings.alpha = progress
        // The label shows alpha as a truncated percentage of 255; for example, progress 128 gives
        // 50.19, shown as 50.
        label.text = this.seekBar.getResources().getString(
            AppResources.string.opacity_percent,
            ((progress / 255f) * 100).toInt()
        )
        this.seekBar.invalidate()
        view.invalidate()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        view.saveLayout()
    }
}
