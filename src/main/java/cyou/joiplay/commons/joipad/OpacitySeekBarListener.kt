/*
 * Copies the opacity slider into the joystick alpha while it is dragged, and saves the layout when
 * the drag ends.
 */
package cyou.joiplay.commons.joipad

import android.widget.SeekBar
import android.widget.TextView
import cyou.alrira.commons.joipad.VirtualGamepadView
import cyou.joiplay.commons.R as AppResources

class OpacitySeekBarListener(
    private val seekBar: SeekBar,
    private val label: TextView,
    private val joystick: JoystickConfig,
    private val view: VirtualGamepadView
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(
        seekBar: SeekBar,
        progress: Int,
        fromUser: Boolean
    ) {
        joystick.alpha = progress
        // The label shows progress as a truncated share of 255; e.g. progress 128 gives 50
        // percent. Every value, zero included, is applied.
        label.text=this.seekBar.resources.getString(AppResources.string.opacity_percent,(((progress / 255f) * 100).toInt()))
        this.seekBar.invalidate()
        view.invalidate()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        view.saveLayout()
    }
}
