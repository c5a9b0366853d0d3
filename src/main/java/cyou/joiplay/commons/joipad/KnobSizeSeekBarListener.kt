/*
 * Applies the knob-size slider to a JoystickConfig while it is dragged, and saves the gamepad
 * layout once the drag ends.
 */
package cyou.joiplay.commons.joipad

import android.widget.SeekBar
import android.widget.TextView
import cyou.alrira.commons.joipad.VirtualGamepadView
import cyou.joiplay.commons.R as AppResources
import kotlin.math.min

class KnobSizeSeekBarListener(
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
        // Values of 5 or less are ignored. Above that, the knob radius is converted from the
        // slider value and capped at half the outer circle radius, so the knob fits inside the
        // outer circle.
        if (progress > 5) {
            joystick.knobRadius = view.sdpToPx(progress)
            joystick.knobRadius = min(joystick.knobRadius, (joystick.outerCircleRadius * 0.5f))
            label.text=this.seekBar.resources.getString(AppResources.string.knob_size_dp,progress)
            this.seekBar.invalidate()
            view.invalidate()
        }

    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        view.saveLayout()
    }
}
