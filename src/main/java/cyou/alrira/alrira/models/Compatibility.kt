package cyou.alrira.alrira.models

/** A game's entry in the compatibility list, with the address of its patch. */
data class Compatibility(val name: String, val patch: String?)
