/*
 * Stand-in for the JSR-135 VideoControl, which MicroEmulator does not have: the camera is a
 * device. It declares the members the program calls; devices.CameraPlayer in stubs/ implements it.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;

    void setVisible(boolean visible);

    byte[] getSnapshot(String imageType) throws MediaException;

    int getSourceWidth();

    int getSourceHeight();
}
