/*
 * Applies the outer-circle slider to a JoystickConfig and keeps the knob radius consistent with
 * the new size. When the knob slider and its label are found in the given panel by tag, they are
 * updated to show that knob radius. The layout is saved only when the drag ends.
 */
package cyou.joiplay.commons.joipad

import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import cyou.alrira.commons.joipad.VirtualGamepadView
import cyou.joiplay.commons.R as AppResources
import kotlin.math.max
import kotlin.math.min

class OuterSizeSeekBarListener(
    private val joystick: JoystickConfig,
    private val view: VirtualGamepadView,
    private val panel: LinearLayout,
    private val radiusSeekBar: SeekBar,
    private val outerLabel: TextView
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(
        seekBar: SeekBar,
        progress: Int,
        fromUser: Boolean
    ) {
        // Slider values of 10 or less are ignored and change nothing.
        if (progress > 10) {
            joystick.outerCircleRadius = view.sdpToPx(progress)

            // Adjust knob radius automatically based on outer circle radius
            joystick.knobRadius = min((joystick.knobRadius), (joystick.outerCircleRadius * 0.5f))

            // Make sure knob radius doesn't go below minimum size
            val minKnobRadius = view.sdpToPx(10)
            // This minimum is applied after the half-radius cap. When half the outer radius is
            // below the minimum, the knob therefore ends up larger than half the outer radius.
            joystick.knobRadius = max(joystick.knobRadius, minKnobRadius)

            // Find and update the knob radius seekbar (if it exists in panel/dialog)
            val knobRadiusSeekBar = panel.findViewWithTag<SeekBar?>("knobRadiusSeekBarTag")
            if (knobRadiusSeekBar != null) {
                // The radius is divided by density and truncated back to slider units, and a
                // tagged view that is not found is skipped.
                knobRadiusSeekBar.progress = (joystick.knobRadius / view.density).toInt()
            }

            // Find and update the knob radius text view
            val knobRadiusTextView = panel.findViewWithTag<TextView?>("knobRadiusTextViewTag")
            if (knobRadiusTextView != null) {
                knobRadiusTextView.text =
                    radiusSeekBar.resources.getString(AppResources.string.knob_size_dp,((joystick.knobRadius / view.density).toInt()))
            }

            outerLabel.text=radiusSeekBar.resources.getString(AppResources.string.outer_size_dp,progress)
            radiusSeekBar.invalidate()
            view.invalidate()
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        view.saveLayout()
    }
}
