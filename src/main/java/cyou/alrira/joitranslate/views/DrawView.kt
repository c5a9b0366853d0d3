/*
 * Lets the user draw freehand strokes on the view and records each stroke's bounding box.
 * Touch-down and move events extend a single shared Path and widen the running min/max bounds of
 * the current stroke. Touch-up or cancel stores those bounds in edges and resets them for the next
 * stroke. Setting shouldClear wipes the path and the bounds on the next draw pass, but the boxes
 * already stored in edges stay.
 */
package cyou.alrira.joitranslate.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class DrawView : View {
    private var lastX = 0.0f
    private var lastY = 0.0f
    private var maxX = 0.0f
    /**
     * The min values start high and the max values start at zero, so the first point of a stroke
     * replaces both; minX <= maxX later means at least one point was recorded since the last
     * reset.
     */
    private var minX = 99999.0f
    private var maxY = 0.0f
    private var minY = 99999.0f
    val paint: Paint
    val path: Path
    /**
     * Only takes effect in the next onDraw, which resets the path and the bounds and then sets
     * this back to false; edges is never cleared here.
     */
    var shouldClear: Boolean = false
    var drawable = true

    data class Edges(val left: Float, val right: Float, val top: Float, val bottom: Float)

    /**
     * Holds one box per finished stroke, appended in touch order, for example a stroke from
     * (10,20) to (50,5) gives Edges(10, 50, 5, 20).
     */
    val edges = ArrayList<Edges>()

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        paint = Paint().apply {
            color = Color.BLUE
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.MITER
            strokeCap = Paint.Cap.BUTT
            strokeWidth = 8f
        }
        path = Path()
    }

    override fun onDraw(canvas: Canvas) {
        if (shouldClear) {
            maxX = 0.0f
            minX = 99999.0f
            maxY = 0.0f
            minY = 99999.0f
            path.reset()
            shouldClear = false
        }
        canvas.drawPath(path, paint)
        super.onDraw(canvas)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Ignoring the touch leaves the bounds at their start values, so the following
                // ACTION_UP stores no box.
                if (!drawable) return true

                lastX = event.x
                lastY = event.y
                if (lastX > maxX) {
                    maxX = lastX
                }
                if (lastX < minX){
                    minX = lastX
                }

                if (lastY > maxY) {
                    maxY = lastY
                }
                if (lastY < minY){
                    minY = lastY
                }
                path.moveTo(lastX, lastY)
            }
            MotionEvent.ACTION_MOVE -> {
                if (!drawable) return true

                lastX = event.x
                lastY = event.y
                if (lastX > maxX) {
                    maxX = lastX
                }
                if (lastX < minX){
                    minX = lastX
                }

                if (lastY > maxY) {
                    maxY = lastY
                }
                if (lastY < minY){
                    minY = lastY
                }
                path.lineTo(lastX, lastY)
                // Only moves request a redraw; a tap with no movement adds just a moveTo and draws
                // nothing.
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                // Skips gestures that recorded no point, such as ones made while drawable was
                // false.
                if (minX <= maxX) edges.add(Edges(minX, maxX, minY, maxY))

                lastX = 0.0f
                lastY = 0.0f
                maxX = 0.0f
                minX = 99999.0f

                maxY = 0.0f
                minY = 99999.0f
            }
            MotionEvent.ACTION_CANCEL -> {
                edges.add(Edges(minX, maxX, minY, maxY))

                lastX = 0.0f
                lastY = 0.0f
                maxX = 0.0f
                minX = 99999.0f

                maxY = 0.0f
                minY = 99999.0f
            }
        }
        return true
    }
}
