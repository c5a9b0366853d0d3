/*
 * Helpers for on-screen gamepad controls: alpha and size changes walk a view tree recursively,
 * drag handling moves a view by touch using a DragState the caller keeps across events, and sdp
 * sizes are looked up by name in the generated dimension resources.
 */
package cyou.joiplay.joipad.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alrira.joipad.views.GamePadButton;
import cyou.joiplay.joipad.R;

import java.lang.reflect.Field;

public final class ViewUtils {

  public enum GridMovement {
    XY,
    X,
    Y
  }

  /**
   * ACTION_DOWN fills this and later events of the same gesture read it, so one instance must be
   * kept per dragged view.
   */
  public static final class DragState {
    public long downTime = 0;
    public float originX = 0;
    public float originY = 0;
    public float offsetX = 0;
    public float offsetY = 0;
  }

  /**
   * Alpha is a percentage: for 50 a Button gets background alpha 113 and view alpha 1.4, and a
   * GamePadButton gets image alpha 179. Buttons and GamePadButtons are tested before ViewGroup, so
   * their own children are not visited.
   */
  public static void setChildrenAlpha(ViewGroup layout, int alpha) {
    for (int i = 0; layout.getChildCount() > i; i++) {
      View child = layout.getChildAt(i);
      if (child instanceof Button) {
        child.getBackground().setAlpha(Math.round(alpha * 2.25f));
        child.setAlpha((alpha + 20) / 100f * 2);
      } else if (child instanceof GamePadButton) {
        ((GamePadButton) child).setImageAlpha(Math.round(Math.min(alpha + 20, 100) * 2.55f));
      } else if (child instanceof ViewGroup) {
        setChildrenAlpha((ViewGroup) child, alpha);
      }
    }
  }

  public static void handleDrag(
      View view,
      MotionEvent event,
      DragState dragState,
      GridMovement movement,
      int offsetThreshold) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        {
          dragState.downTime = System.currentTimeMillis();
          dragState.originX = view.getX();
          dragState.originY = view.getY();

          // Offsets are the view position minus the raw screen touch point, and each move adds
          // them back.
          dragState.offsetX = view.getX() - event.getRawX();
          dragState.offsetY = view.getY() - event.getRawY();
          break;
        }

      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        {
          // A short touch puts the view back where it started.
          if (System.currentTimeMillis() - dragState.downTime < 500) {
            view.animate().x(dragState.originX).y(dragState.originY).setDuration(0).start();
          }

          break;
        }

      case MotionEvent.ACTION_MOVE:
        {
          switch (movement) {
            case Y:
              {
                if (Math.abs(dragState.offsetY) > offsetThreshold) {
                  // The new position is the raw touch plus the offset, minus half the view size: a
                  // view at x=200 grabbed at rawX=260 has offsetX=-60, and a move to rawX=300 with
                  // width 80 places it at 300-60-40=200. The threshold is compared with the offset
                  // stored at ACTION_DOWN, not with the distance moved.
                  view.animate()
                      .y(event.getRawY() + dragState.offsetY - view.getHeight() / 2f)
                      .setDuration(0)
                      .start();
                }
                break;
              }

            case X:
              {
                if (Math.abs(dragState.offsetX) > offsetThreshold) {
                  view.animate()
                      .x(event.getRawX() + dragState.offsetX - view.getWidth() / 2f)
                      .setDuration(0)
                      .start();
                }
                break;
              }
            case XY:
              {
                if (Math.abs(dragState.offsetX) > offsetThreshold
                    || Math.abs(dragState.offsetY) > offsetThreshold) {
                  view.animate()
                      .x(event.getRawX() + dragState.offsetX - view.getWidth() / 2f)
                      .y(event.getRawY() + dragState.offsetY - view.getHeight() / 2f)
                      .setDuration(0)
                      .start();
                }
                break;
              }
          }
        }
    }
  }

  /**
   * Scales view size from the provided multiplier percentage.
   *
   * @param multiplier multiplier percentage
   * @param view target view
   */
  public static void scaleViewSize(float multiplier, View view) {
    ViewGroup.LayoutParams params = view.getLayoutParams();
    // Only positive sizes are scaled, so MATCH_PARENT and WRAP_CONTENT, which are negative, stay
    // as they are; multiplier 150 turns width 40 into 60.
    if (params.width > 0) {
      params.width = Math.round(multiplier / 100f * params.width);
    }

    if (params.height > 0) {
      params.height = Math.round(multiplier / 100f * params.height);
    }

    view.setLayoutParams(params);

    int paddingLeft = Math.round(view.getPaddingLeft() * (multiplier / 100f));
    int paddingTop = Math.round(view.getPaddingTop() * (multiplier / 100f));
    int paddingRight = Math.round(view.getPaddingRight() * (multiplier / 100f));
    int paddingBottom = Math.round(view.getPaddingBottom() * (multiplier / 100f));

    view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

    // Each child is scaled from its own current size, so two calls with 150 give 225 percent
    // overall.
    if (view instanceof ViewGroup) {
      for (int i = 0; ((ViewGroup) view).getChildCount() > i; i++) {
        View child = ((ViewGroup) view).getChildAt(i);
        if (child != null) {
          scaleViewSize(multiplier, child);
        }
      }
    }
  }

  /**
   * Converts a size in sdp format resource to device pixels.
   *
   * @param context context reference
   * @param size size
   */
  public static int sdpToPixels(Context context, int size) {
    try {
      // Size 12 looks up the field _12sdp; getInt ignores its argument for a static field, and
      // getDimension returns pixels for the device density. A missing field or any other failure
      // returns 0.
      Field field = R.dimen.class.getDeclaredField(String.format("_%ssdp", size));
      int id = field.getInt(field);
      return Math.round(context.getResources().getDimension(id));
    } catch (Exception e) {
      return 0;
    }
  }
}
