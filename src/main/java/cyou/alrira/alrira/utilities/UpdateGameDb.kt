package cyou.alrira.alrira.utilities

import java.io.File
import java.net.URL

/**
 * The download LauncherUtils.updateGameDb starts: the catalog's game database and the server's
 * time stamp for it. Both are read whole before either file is written, so a failed download
 * throws and leaves the old database and time stamp in place.
 */
fun updateGameDbBlock(dbUrl: URL, dbDest: File, lastUpdatedDest: File, lastUpdatedUrl: URL) {
    val db = dbUrl.readBytes()
    val lastUpdated = lastUpdatedUrl.readBytes()
    dbDest.writeBytes(db)
    lastUpdatedDest.writeBytes(lastUpdated)
}
