/*
 * Maps each Shape ordinal to a fixed case number for switch statements, built once when the class
 * loads: CIRCLE gives 1, RECTANGLE 2, ROUNDED_RECTANGLE 3.
 */
package cyou.alrira.commons.joipad;

import cyou.joiplay.commons.joipad.Shape;

public abstract class ShapeSwitchMap2 {
    public static final int[] $SwitchMap$cyou$alrira$commons$joipad$VirtualGamepadView$Shape;

    static {
        // Unlisted constants keep 0, and each NoSuchFieldError catch lets the table still build if
        // a listed constant is absent at run time.
        int[] iArr = new int[Shape.values().length];
        $SwitchMap$cyou$alrira$commons$joipad$VirtualGamepadView$Shape = iArr;
        try {
            iArr[Shape.CIRCLE.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            iArr[Shape.RECTANGLE.ordinal()] = 2;
        } catch (NoSuchFieldError unused2) {
        }
        try {
            iArr[Shape.ROUNDED_RECTANGLE.ordinal()] = 3;
        } catch (NoSuchFieldError unused3) {
        }
    }
}
