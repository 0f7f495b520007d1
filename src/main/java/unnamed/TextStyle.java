/*
 * Holds a text item's strings, alignment, font and optional lists of entries, fonts, hex colors
 * and bar-separated records, with getters that also remember the last value read. The lists exist
 * only when the constructor gets true, so the list methods need such an instance. applyFont turns
 * a three-character style flag string and a size name into a system font, and addFont appends that
 * font to fonts.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.Sprite;

public class TextStyle {
   public String title;
   public String subtitle;
   public String caption;
   public String prefix = "";
   public Font font = BaseCanvas.defaultFont;
   public int scale = 1;
   public Vector entries;
   public Vector fonts;
   public Vector hexColors;
   public Vector extras = null;
   public Sprite icon;
   public String align = "left";
   public Vector records = null;
   public int lastValue = 0;
   public int cursor = 0;
   public String current;
   public String method = "get";

   /**
    * Clears the strings and empties and drops extras; font, the other lists and the numbers are
    * kept.
    */
   public final void reset() {
      this.title = null;
      this.subtitle = null;
      this.caption = null;
      this.prefix = null;
      this.current = null;
      if(this.extras != null) {
         this.extras.removeAllElements();
         this.extras = null;
      }

   }

   public TextStyle(boolean withLists) {
      if(withLists) {
         this.records = new Vector();
         this.entries = new Vector();
         this.fonts = new Vector();
         this.hexColors = new Vector();
      }

   }

   public final String getCaption() {
      return this.caption == null?"":this.caption;
   }

   /**
    * The value a form reads from the item.
    */
   public String getText() {
      return this.getCaption();
   }

   /**
    * Joins four numbers with bars and a trailing bar, e.g. 1, 2, 3, 4 give "1|2|3|4|".
    */
   public final void addRecord(int first, int second, int third, int fourth) {
      String record;
      record = "" + first + "|" + second + "|" + third + "|" + fourth + "|";
      this.records.addElement(record);
   }

   public final void applyFont(String styleFlags, String sizeName) {
      int style = parseStyleFlags(styleFlags);
      int size;
      // Names are compared case-insensitively and map to the MIDP size constants: 16 is
      // SIZE_LARGE, 0 SIZE_MEDIUM, 8 SIZE_SMALL.
      if(sizeName.toLowerCase().equals("large")) {
         size = 16;
      } else if(sizeName.toLowerCase().equals("medium")) {
         size = 0;
      } else {
         // "small" and any unrecognised size
         size = 8;
      }

      this.font = Font.getFont(Font.FACE_SYSTEM, style, size);
   }

   public final int getLineHeight() {
      int fontHeight = this.font.getHeight();
      // Adds 4 pixels of spacing to the font height, e.g. 12 gives 16.
      return fontHeight + 4;
   }

   // three flag characters: bold, italic, underlined
   private static int parseStyleFlags(String flags) {
      int style = 0;
      // Any character other than '0' sets a flag. The second character sets 2 (STYLE_ITALIC)
      // and the third sets 4 (STYLE_UNDERLINED). For example, "101" gives 5. A non-empty string
      // shorter than three characters throws.
      if(flags != null && !flags.equals("")) {
         char[] chars = flags.toCharArray();
         if(chars[0] != '0') {
            ++style;
         }

         if(chars[1] != '0') {
            style += 2;
         }

         if(chars[2] != '0') {
            style += 4;
         }

         return style;
      } else {
         return 0;
      }
   }

   public final void addEntry(String entry) {
      this.entries.addElement(entry);
   }

   public final String getEntry(int index) {
      // The entry read is also kept in current until reset clears it.
      this.current = (String)this.entries.elementAt(index);
      return this.current;
   }

   public final int parseHexAt(int index) {
      String hex = (String)this.hexColors.elementAt(index);
      // Parses the stored string as base 16 and keeps the result in lastValue, e.g. "ff" gives
      // 255; a non-hex string throws NumberFormatException.
      this.lastValue = Integer.parseInt(hex, 16);
      return this.lastValue;
   }

   public final void addFont(String styleFlags, String sizeName) {
      this.applyFont(styleFlags, sizeName);
      this.fonts.addElement(this.font);
   }

   public final Font getFontAt(int index) {
      return (Font)this.fonts.elementAt(index);
   }
}
