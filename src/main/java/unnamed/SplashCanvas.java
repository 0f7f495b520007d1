/*
 * Paints a dark blue screen with the logo in the centre, the app name at the top and a status line
 * at the bottom; startLoading sets that line and paints at once.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The start-up screen: the logo and a loading line while YBMidlet initialises.
 */
public final class SplashCanvas extends Canvas {
    private Image logo;
    private String status = "";

    public SplashCanvas() {
        setFullScreenMode(true);
        try {
            // If the logo cannot load, the splash still works and paint simply leaves the logo
            // out.
            this.logo = Image.createImage("/images/logo/yb_logo1.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void startLoading() {
        this.status = "Loading...";
        repaint();
        // serviceRepaints makes the paint finish before this method returns, so the loading text
        // is on screen while the caller's start-up work runs on the same thread.
        serviceRepaints();
    }

    protected final void paint(Graphics g) {
        g.setColor(AppConstants.colorDarkBlue);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (this.logo != null) {
            g.drawImage(this.logo, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        g.setColor(AppConstants.colorWhite);
        g.drawString(AppConstants.APP_NAME, getWidth() / 2, 4, Graphics.HCENTER | Graphics.TOP);
        g.drawString(this.status, getWidth() / 2, getHeight() - 4, Graphics.HCENTER | Graphics.BOTTOM);
    }
}
