package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A panel of tabs with rows under the selected tab, the base of ChatPanel and RosterTab.
 * selectedIndex is the tab, selectedRow the row in it; screen is the controller, owner the screen
 * the widget belongs to.
 */
public abstract class Widget {
    public int x, y, width, height;
    public Font font;
    public Screen owner;
    public AppController screen;
    public int selectedIndex = 0;
    public int selectedRow = 0;
    public int itemCount = 0;
    public int headerHeight;
    public int padding = 2;
    public int scrollBarWidth = 5;
    public int viewHeight;
    public int topOffset;
    // the room shown by a room tab, -1 for none
    public int roomId = -1;

    public Widget(int x, int y, int width, int height, Font font, Screen owner) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.viewHeight = height;
        this.font = font == null ? BaseCanvas.font : font;
        this.headerHeight = this.font.getHeight() + 4;
        this.owner = owner;
        this.screen = AppController.getInstance();
    }

    public abstract int getTabCount();

    public abstract RowInfo getRowInfo(int index);

    public void scrollUp() {
    }

    public void scrollDown() {
    }

    public void goBack() {
    }

    public void moveUp() {
        scrollUp();
    }

    public void moveDown() {
        scrollDown();
    }

    public void pageUp() {
        if (this.selectedIndex > 0) {
            this.selectedIndex--;
        } else {
            this.selectedIndex = getTabCount() - 1;
        }
        refreshSelection();
    }

    public void pageDown() {
        if (this.selectedIndex < getTabCount() - 1) {
            this.selectedIndex++;
        } else {
            this.selectedIndex = 0;
        }
        refreshSelection();
    }

    /**
     * Keeps the tab index inside the tabs and starts the new tab at its first row.
     */
    public void refreshSelection() {
        if (this.selectedIndex >= getTabCount()) {
            this.selectedIndex = getTabCount() - 1;
        }
        if (this.selectedIndex < 0) {
            this.selectedIndex = 0;
        }
        this.selectedRow = 0;
    }

    /**
     * Draws the tab labels in one row at the top, the selected tab first when they do not fit.
     */
    public void paintHeader(Graphics g) {
        g.setColor(AppConstants.colorSlate);
        g.fillRect(this.x, this.y, this.width, this.headerHeight);
        int tabX = this.x + this.padding;
        int count = getTabCount();
        for (int i = this.selectedIndex; i < count + this.selectedIndex && tabX < this.width; i++) {
            int index = i % count;
            RowInfo info = getRowInfo(index);
            Font f = info.font == null ? this.font : info.font;
            int tabWidth = f.stringWidth(info.text) + 6;
            if (index == this.selectedIndex) {
                g.setColor(AppConstants.colorYellow);
                g.fillRect(tabX, this.y + 1, tabWidth, this.headerHeight - 2);
            }
            g.setColor(info.color);
            g.setFont(f);
            g.drawString(info.text, tabX + 3, this.y + 2, Graphics.LEFT | Graphics.TOP);
            tabX += tabWidth + 2;
        }
    }
}
