package cyou.alrira.alrira.installer

/** The two ways a game pack (.jgp, a zip with manifest.json) can be refused. */
object JGP {
    /** The file can't be opened as a zip archive. */
    class InvalidJGPException : Exception()

    /** manifest.json is missing or doesn't decode, or its id leaves the games folder. */
    class ManifestException : Exception()
}
