/*
 * STAND-IN for a phone camera (a device, which MicroEmulator does not have): the player that
 * stubs/javax/microedition/media/Manager gives "capture://" locators, with its VideoControl. The
 * viewfinder shows nothing; each snapshot is a picture drawn here with the time it was taken, as
 * JPEG (or PNG when asked), at the asked size or 160x120.
 */
package devices;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public class CameraPlayer implements Player, VideoControl {
    private final String locator;
    private int state = UNREALIZED;
    private int snapshots;

    public CameraPlayer(String locator) {
        this.locator = locator;
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        if (state != STARTED) {
            throw new IllegalStateException("The camera is not started");
        }
        String type = imageType == null ? "encoding=png" : imageType;
        int width = parameter(type, "width", getSourceWidth());
        int height = parameter(type, "height", getSourceHeight());
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(new Color(40 * ++snapshots % 256, 120, 200));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.drawString("snapshot " + snapshots + " " + new java.util.Date(), 4, height / 2);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(picture, type.contains("encoding=jpeg") ? "jpeg" : "png", bytes);
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
        return bytes.toByteArray();
    }

    private static int parameter(String type, String name, int otherwise) {
        for (String part : type.split("&")) {
            if (part.startsWith(name + "=")) {
                return Integer.parseInt(part.substring(name.length() + 1));
            }
        }
        return otherwise;
    }

    public int getSourceWidth() {
        return 160;
    }

    public int getSourceHeight() {
        return 120;
    }

    /**
     * initDisplayMode gives null for every mode in this stub, while under MMAPI only
     * USE_DIRECT_VIDEO gives null and USE_GUI_PRIMITIVE gives a GUI object such as an LCDUI Item.
     */
    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void setDisplayLocation(int x, int y) {
    }

    public void setDisplaySize(int width, int height) {
    }

    public void setVisible(boolean visible) {
    }

    public void realize() {
        state = REALIZED;
    }

    public void prefetch() {
        state = PREFETCHED;
    }

    public void start() {
        state = STARTED;
    }

    /**
     * stop always sets PREFETCHED in this stub, even on a player that was never started, where
     * MMAPI leaves the state unchanged.
     */
    public void stop() {
        state = PREFETCHED;
    }

    public void deallocate() {
        state = REALIZED;
    }

    public void close() {
        state = CLOSED;
    }

    public long setMediaTime(long now) {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return locator.startsWith("capture://video") ? "video/raw" : "image/jpeg";
    }

    public void setLoopCount(int count) {
    }

    /**
     * The listener is ignored in this stub, so no player events are ever delivered, unlike MMAPI,
     * which reports state changes to it.
     */
    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    public Control[] getControls() {
        return new Control[]{this};
    }

    public Control getControl(String type) {
        return type.endsWith("VideoControl") ? this : null;
    }
}
