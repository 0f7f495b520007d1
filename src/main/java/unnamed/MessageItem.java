/*
 * Holds one message for display: a title, the raw body, pre-wrapped lines and a hex colour string
 * parsed on demand.
 */
package unnamed;

public final class MessageItem {
  public String title;
  public String body;
  public String[] lines;
  public String colorCode;
  
  public MessageItem() {
    title = "";
    body = "";
    lines = null;
    colorCode = "0xFF0000"; //default: red
  }
  
  public MessageItem(String title_val, String body_val, String[] lines_val, String username_val, String colorCode_val) {
    title = title_val;
    body = body_val;
    lines = lines_val;
    colorCode = colorCode_val;
  }
  
  public final int getColorValue() {
    // Strips everything up to the first "x", e.g. "0x00FF00" → "00FF00" → 0x00FF00, and keeps the
    // stripped text; an empty or unparsable code gives red.
    int num = 0xFF0000; //default: red
    
    if (colorCode.equals("")) {
      
    } else {
      int idx = colorCode.indexOf("x");
      int len = colorCode.length();
      colorCode = colorCode.substring(idx+1, len); //FFFFFF
      
      try {
        num = Integer.parseInt(colorCode, 16);
      } catch (final Exception e) {
      }
    }
  
    return num;
  }
}
