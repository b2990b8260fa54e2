package tct.tctMultiScreenShare;

/**
 * Stand-in for the TCL phone's multi-screen platform service, which only those phones have. It
 * lets the Ottawa branch of DesktopModeUtil compile and run, and drives no display.
 */
public class TctMultiScreenShareManager {
    private static final TctMultiScreenShareManager instance = new TctMultiScreenShareManager();

    public static TctMultiScreenShareManager getInstance() {
        return instance;
    }

    public void toggleTVDesktopMode(boolean enabled) {
        // The platform would switch the external display between desktop and mirror mode.
    }
}
