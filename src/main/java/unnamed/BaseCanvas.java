/*
 * Full-screen GameCanvas base whose own thread repaints roughly every 60 ms for as long as the
 * controller's chatCanvas is this canvas, while subclasses supply the drawing and key handlers.
 * Each frame, render re-reads the size, may raise the pending startup alert or dialog, clears to
 * white, then draws header, lays out and draws the normal panel, draws the footer and finally the
 * overlay for the current mode. Key events are routed to the abstract handlers. render, keyPressed
 * and showAt are synchronized, so a key handler never runs in the middle of a frame. The state
 * setters only change fields and set needsRedraw.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The full-screen canvas the whole UI is drawn on. It holds the fonts, the size, the mode (0 menu,
 * 1 message, 2 options, 3 confirm, 4 wait) and the ticker queue, routes the keys, and runs the
 * paint loop: header, the screen's "normal" panel, footer, then the options panel, the dialog
 * panel or the wait screen by mode. While startupPending is set it shows the head of
 * AppController's command queue.
 */
public abstract class BaseCanvas extends GameCanvas implements Runnable {
    public static final Font SMALL_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font LARGE_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font BODY_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font WIDE_BODY_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Two accent colours, one for wide screens and one for narrow ones; accentColor starts on the
     * narrow one.
     */
    public static final int WIDE_ACCENT = AppConstants.colorYellow;
    public static final int NARROW_ACCENT = AppConstants.colorPale;
    public static Font defaultFont = Font.getDefaultFont();
    public static Font smallFont = SMALL_FONT;
    public static Font smallFontAlt = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public static Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font headerFont = titleFont;
    public static Font errorFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL);
    // chosen by screen size on every render
    public static Font font = SMALL_FONT;
    public static Font bodyFont = BODY_FONT;
    public static int accentColor = NARROW_ACCENT;

    public Font selectedFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public Font activeFont = SMALL_FONT;
    public Font inactiveFont = errorFont;

    public Display display;
    public int width, height, centerX, centerY;
    public int contentX = 5;
    public int mode = 0;
    public int selectedIndex = 0;
    public boolean numericKeys = true;
    // each entry is {text, "0xRRGGBB" text colour, "0xRRGGBB" background colour}
    public Vector tickerQueue = new Vector();
    /**
     * render sets needsRedraw after every frame and the setters below set it too, refreshStatus
     * sets iconDirty, and drawTicker sets tickerActive.
     */
    public boolean tickerActive, needsRedraw, iconDirty, forceRepaint;

    public BaseCanvas() {
        // Passing false keeps key events flowing to keyPressed instead of suppressing them for
        // getKeyStates.
        super(false);
        this.width = getWidth();
        this.height = getHeight();
        this.centerX = this.width / 2;
        this.centerY = this.height / 2;
        // The thread starts before any subclass constructor has finished, which is why run first
        // waits for the controller to point at this canvas.
        new Thread(this).start();
    }

    public abstract void drawHeader(Graphics g);

    public abstract void drawFooter(Graphics g);

    public abstract void drawNormalLabel(Graphics g);

    public abstract void drawOptionsLabel(Graphics g);

    public abstract void drawDialogLabel(Graphics g);

    public abstract void drawWaitScreen(Graphics g);

    public abstract void layoutScreen();

    public abstract void showOptions();

    public abstract void showDialog();

    public abstract void showAlert(String msg);

    public abstract void showConfirmDialog(String primary, String message, String secondary);

    public abstract void onKeyUp();

    public abstract void onKeyDown();

    public abstract void onKeyLeft();

    public abstract void onKeyRight();

    public abstract void onKeySelect();

    public abstract void onKeyConfirm();

    public abstract void onKeyBack();

    public abstract void onDigitKey(int keycode);

    /**
     * Paints one frame while this canvas is the controller's canvas.
     */
    public final void run() {
        AppController app = AppController.getInstance();
        // Yields until this canvas becomes the controller's chatCanvas; if it never does, the
        // thread keeps spinning here.
        while (app.chatCanvas != this) {
            Thread.yield();
        }
        // Once another canvas replaces this one, the loop ends and this canvas's paint thread
        // finishes, so each canvas gets its own short-lived thread.
        while (app.chatCanvas == this) {
            try {
                // While hidden, the frame is skipped but the sleep still paces the loop.
                if (isShown()) {
                    render(getGraphics());
                }
                // A 60 ms pause caps painting at about 16 frames a second.
                Thread.sleep(60);
            } catch (Exception e) {
                // A failing frame is only printed; the loop goes on to the next one.
                e.printStackTrace();
            }
        }
    }

    public synchronized void render(Graphics g) {
        this.width = getWidth();
        this.height = getHeight();
        this.centerX = this.width / 2;
        this.centerY = this.height / 2;
        AppController app = AppController.getInstance();
        // The head command is only peeked, so while startupPending is set each frame calls
        // showAlert or showConfirmDialog again with the same entry; ALERT takes its message from
        // slot 2, DIALOG reads slots 1 to 3 as primary label, message and secondary label.
        String[] command = app.peekCommand();
        if (app.startupPending && command != null) {
            if (command[0].equals("ALERT")) {
                showAlert(command[2]);
            } else if (command[0].equals("DIALOG")) {
                showConfirmDialog(command[1], command[2], command[3]);
            }
        }
        // Resets the clip to the whole screen because subclass drawing may have narrowed it on the
        // previous frame.
        g.setClip(0, 0, this.width, this.height);
        g.setColor(AppConstants.colorWhite);
        g.fillRect(0, 0, this.width, this.height);
        drawHeader(g);
        // The layout runs before drawNormalLabel so the panel drawn reflects the current selection
        // and items.
        layoutScreen();
        drawNormalLabel(g);
        drawFooter(g);
        // Mode 2 draws the options panel, modes 1 and 3 share the dialog panel, mode 4 the wait
        // screen; mode 0 adds nothing over the normal panel.
        if (this.mode == 2) {
            showOptions();
            drawOptionsLabel(g);
        } else if (this.mode == 1 || this.mode == 3) {
            showDialog();
            drawDialogLabel(g);
        } else if (this.mode == 4) {
            drawWaitScreen(g);
        }
        this.needsRedraw = true;
    }

    protected synchronized void keyPressed(int keyCode) {
        // These five keys go to onDigitKey before the numericKeys check, so they reach the screen
        // even when numeric keys are turned off; other digits such as 2, 4, 6 or 8 fall through to
        // the game-action mapping below.
        if (keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_NUM0
                || keyCode == Canvas.KEY_NUM7 || keyCode == Canvas.KEY_NUM9) {
            onDigitKey(keyCode);
            return;
        }
        // -6 and -7 are the left and right soft keys
        if (keyCode == -6) {
            onKeyConfirm();
            return;
        }
        if (keyCode == -7) {
            onKeyBack();
            return;
        }
        // KEY_NUM0 to KEY_NUM9 are the consecutive codes 48 to 57, so with numericKeys false every
        // digit not caught above is dropped here.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 && !this.numericKeys) {
            return;
        }
        int action = 0;
        try {
            // getGameAction throws IllegalArgumentException for a code that is not a valid key;
            // such a key is ignored.
            action = getGameAction(keyCode);
        } catch (Exception e) {
            return;
        }
        if (action == Canvas.UP) {
            onKeyUp();
        } else if (action == Canvas.DOWN) {
            onKeyDown();
        } else if (action == Canvas.LEFT) {
            onKeyLeft();
        } else if (action == Canvas.RIGHT) {
            onKeyRight();
        } else if (action == Canvas.FIRE) {
            onKeySelect();
        }
    }

    protected void keyRepeated(int keyCode) {
        // A held key repeats the full press handling, so holding a direction keeps moving the
        // selection.
        keyPressed(keyCode);
    }

    public final void setState(int mode) {
        this.mode = mode;
        this.needsRedraw = true;
    }

    public final void selectIndex(int index) {
        this.selectedIndex = index;
        this.needsRedraw = true;
    }

    public final void setTopRow(int row) {
        // Sets the selected row; the drawing code works out which rows are visible.
        selectIndex(row);
    }

    /**
     * Makes this canvas the current displayable.
     */
    public final void show() {
        // Without a Display only the redraw flag is set; setCurrent is skipped when this canvas is
        // already current.
        if (this.display != null && this.display.getCurrent() != this) {
            this.display.setCurrent(this);
        }
        this.needsRedraw = true;
    }

    /**
     * Lays the screen out at once, so its panels exist before the next key or event reaches it.
     */
    public final synchronized void showAt(int index) {
        // Selection first, then layout, then show, so the layout already uses the new index when
        // the canvas appears.
        selectIndex(index);
        layoutScreen();
        show();
    }

    public final void refreshDisplay() {
        // Unlike show, the selection goes back to the first row.
        this.selectedIndex = 0;
        show();
    }

    public final void refreshItems() {
        this.needsRedraw = true;
    }

    public final void refreshStatus() {
        this.iconDirty = true;
    }

    public final void resetScreen() {
        setState(0);
    }

    public final void clearCanvas() {
        clearAll();
    }

    public final void resetView() {
        // Emptying the queue makes the next drawTicker call clear tickerActive, then the canvas
        // returns to mode 0.
        this.tickerQueue.removeAllElements();
        setState(0);
    }

    /**
     * The ticker runs while its queue holds an entry.
     */
    public final void drawTicker(Graphics g, long time) {
        this.tickerActive = this.tickerQueue.size() > 0;
    }

    public final void drawPanel(Graphics g, String name, int x, int y, int anchor) {
        // Panels are named off-screen images kept by NavigationManager, such as "normal"; a name
        // with no panel draws nothing.
        Image panel = NavigationManager.getInstance().getPanel(name);
        if (panel != null) {
            g.drawImage(panel, x, y, anchor);
        }
    }

    /**
     * Static, so it clears the panels shared by every canvas, not just this one.
     */
    public static void clearAll() {
        NavigationManager.getInstance().clear();
    }
}
