/*
 * Stand-in for JSR-135's VideoControl, which microemu-midp lacks: only the members that
 * MediaCaptureScreen calls. The camera behind it is a stand-in too.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    int getDisplayWidth();

    void setVisible(boolean visible);

    byte[] getSnapshot(String imageType) throws MediaException;
}
