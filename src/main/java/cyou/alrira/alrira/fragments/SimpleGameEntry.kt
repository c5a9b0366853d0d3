/*
 * Holds a game's basic fields as mutable strings, each one empty by default.
 */
package cyou.alrira.alrira.fragments

data class SimpleGameEntry(
    var id: String = "",
    var title: String = "",
    var version: String = "",
    var executable: String = "",
    var folder: String = "",
    var icon: String = "",
    var type: String = ""
)
