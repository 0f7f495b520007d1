package unnamed;

import javax.microedition.lcdui.Font;

/**
 * A screen shown on the main canvas. MainCanvas routes the keys to it, paints its "normal" panel
 * through layout and asks it for the options menu and the two soft-key labels.
 */
public interface Screen {
    public String[] getItems();

    public String getLeftLabel();

    public String getRightLabel();

    public void layout();

    public void onUp();

    public void onDown();

    public void onLeft();

    public void onRight();

    public void onSelect();

    public void onConfirm();

    public void onBack();

    public void onItemSelected(int index);

    public void setWidth(int width);

    public void setHeight(int height);

    public void setFont(Font font);

    public void dispose();
}
