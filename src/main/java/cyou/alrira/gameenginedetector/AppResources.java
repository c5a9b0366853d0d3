/*
 * Groups integer resource identifiers for the ic_launcher drawables and mipmaps into nested
 * classes; the private constructor keeps the holder from being instantiated.
 */
package cyou.alrira.gameenginedetector;

public final class AppResources {

    public static final class drawable {
        public static final int ic_launcher_background = 2131230914;
        public static final int ic_launcher_foreground = 2131230915;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131689474;
        public static final int ic_launcher_round = 2131689475;
    }

    private AppResources() {
    }
}
