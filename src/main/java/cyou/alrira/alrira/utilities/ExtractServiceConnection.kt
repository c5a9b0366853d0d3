/*
 * Stores the bound extract service on the shared session and sets session.extracting as the
 * binding connects and disconnects.
 */
package cyou.alrira.alrira.utilities

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import uk.co.armedpineapple.innoextract.service.ExtractService

class ExtractServiceConnection(private val session: RuntimeInstaller) : ServiceConnection {
    override fun onServiceConnected(className: ComponentName?, rawBinder: IBinder?) {
        // The cast throws on a null or foreign binder, and extracting is set only after the
        // service is stored.
        val serviceBinder = rawBinder as ExtractService.ServiceBinder
        session.extractService = serviceBinder.getService()
        session.extracting = true
    }

    override fun onServiceDisconnected(arg0: ComponentName?) {
        session.extracting = false
    }
}
