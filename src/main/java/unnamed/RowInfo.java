package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Text, font and colour of one tab label, as a Widget draws it.
 */
public final class RowInfo {
    public String text = "";
    public Font font;
    public int color;
}
