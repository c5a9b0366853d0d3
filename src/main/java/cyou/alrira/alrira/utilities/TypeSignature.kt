package cyou.alrira.alrira.utilities

/**
 * A file that marks an engine: an archive entry whose lowercased path ends with regex names the
 * engine type; where several match, the highest priority wins.
 */
data class TypeSignature(val regex: String, val type: String, val priority: Int)
