/*
 * Lists the three button outlines that the contains hit test distinguishes.
 */
package cyou.joiplay.commons.joipad

enum class Shape {
    CIRCLE, RECTANGLE, ROUNDED_RECTANGLE
}
