/*
 * Exercises two helpers: turning file and storage-provider URIs into filesystem paths, and
 * attaching focus listeners that only apply in leanback mode. The leanback flag is a shared
 * static, so it is reset after every test.
 */
package cyou.alrira.alrira.utilities

import android.net.Uri
import android.os.Environment
import android.widget.LinearLayout
import cyou.alrira.alrira.AlriRa
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GameUtilsTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Without this reset, a test that turns leanback on would change the outcome of whichever test
     * runs next.
     */
    @After
    fun notLeanback() {
        AlriRa.isLeanback = false
    }

    @Test
    fun realPathsOfFileAndSharedStorageUris() {
        val storage = Environment.getExternalStorageDirectory().path
        assertEquals("/sdcard/Games/a.rga", GameUtils.getRealPathFromUri(context, Uri.parse("file:///sdcard/Games/a.rga")))
        // A tree URI on the "primary" volume maps onto the external storage directory, with the
        // escapes in "Games%2FMy%20Game" decoded to a slash and a space.
        assertEquals("$storage/Games/My Game", GameUtils.getRealPathFromUri(context,
            Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AGames%2FMy%20Game")))
        // A document URI on a named volume maps to /storage/<volume id>/ instead.
        assertEquals("/storage/1A2B-3C4D/x.zip", GameUtils.getRealPathFromUri(context,
            Uri.parse("content://com.android.externalstorage.documents/document/1A2B-3C4D%3Ax.zip")))
        assertNull(GameUtils.getRealPathFromUri(context, Uri.parse("content://no.such.provider/1")))
        assertNull(GameUtils.getRealPathFromUri(context, null))
    }

    @Test
    fun focusStylesApplyOnlyOnLeanback() {
        val layout = LinearLayout(context)
        GameUtils.applyLayoutFocusStyle(layout)
        // Outside leanback the layout gets no focus listener at all.
        assertNull(layout.onFocusChangeListener)

        AlriRa.isLeanback = true
        GameUtils.applyLayoutFocusStyle(layout)
        GameUtils.applyViewFocusStyle(layout)
        assertTrue(layout.onFocusChangeListener is FocusBackgroundListener)
    }
}
