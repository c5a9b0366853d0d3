package cyou.alrira.alrira.html;

import android.os.Environment;

import GamePaths.PathUtils;

import java.io.File;

import kotlinx.coroutines.H_2;
import kotlinx.coroutines.t_2;
import kotlinx.coroutines.z_2;

import schedulers.IoScheduler;
import schedulers.SharedScheduler;

public final class PatchesUpdater {
    /**
     * Reads the external storage root plus "AlriRa/patches.json". The update runs on IoScheduler,
     * and this method returns without waiting for it.
     */
    public static void update() {
        File file = new File(PathUtils.concat(new StringBuilder().append(Environment.getExternalStorageDirectory().getAbsolutePath()), File.separator, "AlriRa/patches.json"));
        SharedScheduler scheduler = H_2.a;
        z_2.r(z_2.a(IoScheduler.INSTANCE), new coil.g_2(t_2.c, 9), null, new Patcher$Companion$updatePatches$2(file, null), 2);
    }
}
