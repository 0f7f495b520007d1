package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Named offscreen panels ("normal", "options", "dialog"). A screen draws into a panel through
 * getGraphics and hands it on with flushGraphics; the canvas then draws the last flushed image.
 */
public final class NavigationManager {
    private static NavigationManager instance;
    private Hashtable buffers = new Hashtable();
    private Hashtable panels = new Hashtable();

    public static NavigationManager getInstance() {
        if (instance == null) {
            instance = new NavigationManager();
        }
        return instance;
    }

    /**
     * Returns the graphics of the panel's buffer, made anew when the size changed.
     */
    public final Graphics getGraphics(String name, int width, int height) {
        Image buffer = (Image) this.buffers.get(name);
        if (buffer == null || buffer.getWidth() != width || buffer.getHeight() != height) {
            buffer = Image.createImage(Math.max(width, 1), Math.max(height, 1));
            this.buffers.put(name, buffer);
        }
        return buffer.getGraphics();
    }

    public final void flushGraphics(String name) {
        Object buffer = this.buffers.get(name);
        if (buffer != null) {
            this.panels.put(name, buffer);
        }
    }

    /**
     * Drops what the panel showed, so it is drawn again only once it has been rebuilt.
     */
    public final void navigateTo(String name) {
        this.panels.remove(name);
    }

    public final Image getPanel(String name) {
        return (Image) this.panels.get(name);
    }

    public final void clear() {
        this.buffers.clear();
        this.panels.clear();
    }
}
