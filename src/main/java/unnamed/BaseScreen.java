/*
 * Base for list screens: subclasses supply each row's label, icon and description, the item count
 * and the menu action, and this class keeps the selection, the ticks and the scrolling. The
 * navigation methods keep selectedIndex between 0 and the item count minus one. layout paints only
 * the rows that fit into NavigationManager's "normal" panel, moving topRow just enough to keep the
 * selected row in view. Ticks are stored as decimal strings, and release, dispose and loadMembers
 * empty them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * A list screen: one row per item with its icon, label and description, and a tick box. Fire
 * ticks or unticks the row (selectedIndices holds the ticked indexes as strings), the left soft
 * key runs activate, and the right soft key goes back through AppController.onListBack.
 */
public abstract class BaseScreen implements Screen {
    /**
     * The controller is looked up once, when the screen is built.
     */
    public AppController app = AppController.getInstance();
    public String screenKey = "";
    public String title = "";
    public String submitLabel = "Options";
    public String backLabel = "Back";
    public String[] menuItems = new String[0];
    public Vector listItems;
    /**
     * Vector.contains uses equals, so the string "3" taken from a later index matches a stored
     * "3".
     */
    public Vector selectedIndices = new Vector();
    public int selectedIndex = 0;
    public int defaultSort = 0;
    public int contactsSort = 1;
    public int sortMode = 0;
    public int width, height;
    /**
     * Copied from BaseCanvas.font when the screen is built; a later font change reaches the screen
     * only through setFont.
     */
    public Font font = BaseCanvas.font;
    /**
     * Index of the first row drawn, adjusted by layout.
     */
    private int topRow = 0;

    public abstract String getItemLabel(int index);

    public abstract int getItemCount();

    public abstract Sprite getItemIcon(int index);

    public abstract String getItemDescription(int index);

    public abstract void handleMenuSelect(int index);

    public void activate() {
        onShow();
    }

    public void onShow() {
        this.app.chatCanvas.show();
    }

    /**
     * Closes what the canvas shows over the list (the options menu) by putting it in mode.
     */
    public final void dismiss(int mode) {
        // Only the canvas mode changes; the list selection and ticks stay as they are.
        this.app.chatCanvas.setState(mode);
    }

    public void release() {
        this.selectedIndices.removeAllElements();
    }

    public final void setSortMode(int mode) {
        this.sortMode = mode;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    /**
     * Replaces all ticks; null entries are skipped and duplicates are kept.
     */
    public final void setSelectedIndices(String[] indices) {
        this.selectedIndices.removeAllElements();
        for (int i = 0; i < indices.length; i++) {
            if (indices[i] != null) {
                this.selectedIndices.addElement(indices[i]);
            }
        }
    }

    /**
     * Starts the list at its first row with nothing ticked.
     */
    public final void loadMembers() {
        this.selectedIndex = 0;
        this.topRow = 0;
        this.selectedIndices.removeAllElements();
    }

    public String[] getItems() {
        return this.menuItems;
    }

    public String getLeftLabel() {
        return this.submitLabel;
    }

    public String getRightLabel() {
        return this.backLabel;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public void onUp() {
        if (this.selectedIndex > 0) {
            this.selectedIndex--;
        }
    }

    public void onDown() {
        // With no items the limit is -1, so the selection stays at 0.
        if (this.selectedIndex < getItemCount() - 1) {
            this.selectedIndex++;
        }
    }

    public void onLeft() {
        this.selectedIndex = 0;
    }

    public void onRight() {
        // Math.max keeps an empty list at 0 instead of -1.
        this.selectedIndex = Math.max(getItemCount() - 1, 0);
    }

    public void onSelect() {
        String index = String.valueOf(this.selectedIndex);
        // Unticking works even if the list has since shrunk, but a new tick needs at least one
        // item.
        if (this.selectedIndices.contains(index)) {
            this.selectedIndices.removeElement(index);
        } else if (getItemCount() > 0) {
            this.selectedIndices.addElement(index);
        }
    }

    public void onConfirm() {
        activate();
    }

    public void onBack() {
        this.app.onListBack(this);
    }

    public void onItemSelected(int index) {
        handleMenuSelect(index);
    }

    public void dispose() {
        release();
    }

    public void layout() {
        Graphics g = NavigationManager.getInstance().getGraphics("normal", this.width, this.height);
        g.setColor(AppConstants.colorWhite);
        g.fillRect(0, 0, this.width, this.height);
        g.setFont(this.font);
        // Each row holds two text lines plus 4 pixels; a 12-pixel font gives 28-pixel rows, so a
        // 200-pixel panel shows 7 rows.
        int rowHeight = this.font.getHeight() * 2 + 4;
        int count = getItemCount();
        // At least one row is shown even when the panel is shorter than a row.
        int visible = Math.max(this.height / rowHeight, 1);
        // With topRow 0, 7 visible rows and selection 9, topRow becomes 3 and rows 3 to 9 are
        // drawn; moving back to 2 sets topRow to 2.
        if (this.selectedIndex < this.topRow) {
            this.topRow = this.selectedIndex;
        } else if (this.selectedIndex >= this.topRow + visible) {
            this.topRow = this.selectedIndex - visible + 1;
        }
        for (int i = this.topRow; i < count && i < this.topRow + visible; i++) {
            int top = (i - this.topRow) * rowHeight;
            if (i == this.selectedIndex) {
                g.setColor(AppConstants.colorPale);
                g.fillRect(0, top, this.width, rowHeight);
            }
            g.setColor(AppConstants.colorDarkBlue);
            // An 8-pixel tick box at the left edge; a ticked row gets a 5-pixel filled square
            // inside it.
            g.drawRect(2, top + 3, 8, 8);
            if (this.selectedIndices.contains(String.valueOf(i))) {
                g.fillRect(4, top + 5, 5, 5);
            }
            // Text starts just right of the box, and an icon pushes it further right by its width
            // plus 2.
            int textX = 14;
            Sprite icon = getItemIcon(i);
            if (icon != null) {
                icon.setPosition(textX, top + 2);
                icon.paint(g);
                textX += icon.getWidth() + 2;
            }
            g.setColor(AppConstants.colorBlack);
            g.drawString(getItemLabel(i), textX, top + 1, Graphics.LEFT | Graphics.TOP);
            g.setColor(AppConstants.colorBlue);
            // The description goes on the second line, one font height below the label.
            g.drawString(getItemDescription(i), textX, top + 2 + this.font.getHeight(), Graphics.LEFT | Graphics.TOP);
        }
        if (count == 0) {
            g.setColor(AppConstants.colorBlack);
            g.drawString("No items", this.width / 2, this.height / 2, Graphics.HCENTER | Graphics.TOP);
        }
        // Hands the drawn panel back to NavigationManager under the same name it was fetched with.
        NavigationManager.getInstance().flushGraphics("normal");
    }
}
