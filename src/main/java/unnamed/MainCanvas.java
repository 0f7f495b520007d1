/*
 * Runs the main full-screen UI, where a mode number selects between the active menu Screen, a
 * message or confirm dialog, an options list and a wait screen. The key handlers route each press
 * by that mode: menu mode forwards keys and footer labels to activeMenu, and the other modes act
 * on the canvas itself. Dialogs and the options list are painted into named off-screen buffers
 * from NavigationManager and flushed, then placed by the draw*Label methods. dialogOpen holds
 * those panels back until showOptions or showDialog repaints them. Each frame the header draws
 * presence, unread state and a scrolling ticker, and arrow presses feed a hidden key-sequence
 * counter.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.d3s.ybjava.midlet.YBMidlet;

public final class MainCanvas extends BaseCanvas{
  private String messageText;
  private String primaryText, secondaryText;
  /**
   * Vertical offset of the dialog text; showMessage and setConfirmState set it to scrollDefault so
   * drawDialogBox repositions it on its next paint.
   */
  public int dialogScroll = 0;
  /**
   * Sentinel for dialogScroll meaning not yet positioned; drawDialogBox replaces it with
   * headerHeight + 2.
   */
  public int scrollDefault = 500;
  public Vector wrappedLines;
  public Image topLogo;
  public Image bottomLogo;
  public AppController resources;
  public Sprite statusIcon;
  /**
   * Added to each option row's y; drawOptionsMenu lowers it below zero to keep the selected row
   * inside the box, and openOptions resets it to 0.
   */
  public int listScroll;
  /**
   * When true, drawOptionsLabel and drawDialogLabel skip placing their panels; showAlert,
   * showConfirmDialog and openOptions set it, and showOptions and showDialog clear it after
   * repainting.
   */
  public boolean dialogOpen;
  public Screen activeMenu;
  public String waitText;
  public int waitScroll;
  public int textWidth;
  /**
   * Progress of the hidden arrow-key sequence; only its length matters, see updateDebugCode.
   */
  public String debugCode;
  /**
   * Pixels the head ticker message has moved left from the right edge; tickerFrames makes it
   * advance only every second frame.
   */
  public int tickerOffset;
  public int tickerFrames;
  /**
   * Read once and lowercased so drawHeader can test for a "sonyericsson" prefix.
   */
  public String platformName = System.getProperty("microedition.platform").toLowerCase();
  /**
   * Hourglass animation frame, plus the per-call tick counter that advances it on every fifth
   * wait-screen paint.
   */
  public int hourglassFrame = 0;
  public int hourglassTick = 0;
  
  public MainCanvas() {
    resources = AppController.getInstance();
    topLogo = resources.getImage("toplogo");
    bottomLogo = resources.getImage("logo");
    
    wrappedLines = new Vector();
    
    waitText = "";
    debugCode = "";
    dialogOpen = false;
    
    // Called for its effect on the status sprite; the returned sprite is discarded here, and
    // drawHeader fetches the current one each frame.
    resources.setStatusFrame("AVAILABLE", "");
    
    // Wrap width for message text is the screen width minus 22 pixels of margins, e.g. 240 → 218;
    // createMessageBox uses it.
    textWidth = width - 10 - 6 - 6;
  }
  
  // modes: 0 menu, 1 message, 2 options, 3 confirm, 4 wait
  public final void setMenu(Screen main) {
    // Entering menu mode also sets startupPending; showAlert and showConfirmDialog clear it again.
    setState(0);
    activeMenu = main;
    
    resources.startupPending = true;
  }
  
  public final void render(Graphics g) {
    setFullScreenMode(true);
    
    super.render(g);
    
    // Screens taller than 128 pixels get the large font set and the wide accent colour, smaller
    // ones the small set; these fields are assigned after super.render has run.
    if (height > 128) {
      font = BaseCanvas.LARGE_FONT;
      bodyFont = BaseCanvas.WIDE_BODY_FONT;
      accentColor = BaseCanvas.WIDE_ACCENT;
    } else {
      font = BaseCanvas.SMALL_FONT;
      bodyFont = BaseCanvas.BODY_FONT;
      accentColor = BaseCanvas.NARROW_ACCENT;
    }
    
    // Flushes only when something marked itself changed or a ticker is scrolling, so unchanged
    // frames are not pushed to the screen.
    if (needsRedraw || iconDirty || tickerActive || forceRepaint) {
      flushGraphics();
    }
  }
  
  public final void onKeyLeft() {
    // Each arrow handler first feeds its direction code (1 up, 2 down, 3 left, 4 right) to the key
    // sequence, then dispatches by mode.
    updateDebugCode(3);
    
    switch (mode) {
      case 0: activeMenu.onLeft(); break;
    }
  }
  
  public final void onKeyRight() {
    updateDebugCode(4);
    
    switch (mode) {
      case 0: activeMenu.onRight(); break;
    }
  }
  
  public final void onKeyUp() {
    updateDebugCode(1);
    
    switch (mode) {
      case 0: activeMenu.onUp(); break;
      case 2: {
        if (selectedIndex > 0) {
          selectedIndex--;
        } else {
          // In options mode the selection wraps: up from the first item jumps to the last.
          selectedIndex = activeMenu.getItems().length - 1;
        }
      } break;
    }
  }
  
  public final void onKeyDown() {
    updateDebugCode(2);
    
    switch (mode) {
      case 0: activeMenu.onDown(); break;
      
      case 2: {
        if (selectedIndex < activeMenu.getItems().length-1) {
          selectedIndex++;
        } else {
          // Down from the last item wraps back to index 0.
          selectedIndex = 0;
        }
      } break;
    }
  }
  
  public final void onKeySelect() {
    switch (mode) {
      case 0: activeMenu.onSelect(); break;
      case 1: {
        // Dismissing a message pops the command behind it and returns to menu mode.
        resources.startupPending = true;
        resources.popCommand();
        
        setState(0);
      } break;
      
      case 2: {
        activeMenu.onItemSelected(selectedIndex);
      } break;
    }
  }
  
  public final void onKeyConfirm() {
    switch (mode) {
      case 0: activeMenu.onConfirm(); break;
      case 3: {
        // Mode is reset before handleCommand runs, so a dialog or state the handler opens is not
        // overwritten afterward.
        setState(0);
        AppController.getInstance().handleCommand(primaryText, secondaryText);
      } break;
      
      case 2: {
        // In options mode the confirm key acts like select and chooses the highlighted item.
        onKeySelect();
      } break;
    }
  }
  
  public final void onKeyBack() {
    switch (mode) {
      case 0: activeMenu.onBack(); break;
      case 3: {
        // Back on a confirm dialog passes the same stored texts to the fallback handler, then
        // returns to menu mode.
        AppController.getInstance().handleCommandFallback(primaryText, secondaryText);
        setState(0);
      } break;
      
      case 2: setState(0); break;
      // Back during the wait screen calls renderCanvasAlt instead of changing mode.
      case 4: resources.renderCanvasAlt(); break;
    }
  }
  
  public final void drawHeader(Graphics g) {
    statusIcon = null;
    
    int iconX, iconY;
    // Header bar is 12% of the screen height, e.g. 320 → 38 pixels; layoutScreen and
    // drawNormalLabel use the same figure as the top of the content area.
    int barHeight = ((height * 12) / 100);
    
    // A connected user shows their presence state; otherwise the OFFLINE frame is shown.
    if ((LoginController.getInstance().connected)) {
      statusIcon = resources.setStatusFrame(LoginController.getInstance().presence, "");    
    } else {
      statusIcon = resources.setStatusFrame("OFFLINE", "");
    }
        
    g.setColor(AppConstants.colorDarkBlue);
    YBMidlet.drawGradientRect(0, 0, width, barHeight, AppConstants.colorDarkBlue, AppConstants.colorBlack, 5, g);
    // Clipping to the bar keeps the logo, icons and ticker out of the content area; the clip is
    // reset to the full screen at the end.
    g.setClip(0, 0, width, barHeight);
    
    g.drawImage(topLogo, centerX, barHeight / 2, Graphics.HCENTER|Graphics.VCENTER);
    
    //draw the status icon
    iconX = width - statusIcon.getWidth();
    
    // On Sony Ericsson platforms the icon sits at the left, x = 5, instead of flush right.
    if (platformName.startsWith("sonyericsson")) {
      iconX = 5;
    }
    
    iconY = barHeight / 6;
    statusIcon.setPosition(iconX, iconY);
    statusIcon.paint(g);
    
    if (ChatManager.getInstance().hasUnread()) {
      statusIcon = resources.getSprite("msgChat");
      statusIcon.setFrame(1);
      
      // The unread icon goes beside the status icon: to its right in the left-aligned layout with
      // a 7-pixel gap, otherwise to its left with a 2-pixel gap.
      if (platformName.startsWith("sonyericsson")) {
        iconX += statusIcon.getWidth() + 7;
      } else {
        iconX -= statusIcon.getWidth() + 2;
      }
      
      statusIcon.setPosition(iconX, iconY);
      statusIcon.paint(g);
    }
    
    //draw ticker if active
    if (tickerActive) {
      try {
        g.setFont(BaseCanvas.SMALL_FONT);
        
        // Each queue entry is a String[3] of message, text colour and background colour;
        // substring(2) strips a two-character prefix from the colours, e.g. "0xFF0000" → "FF0000".
        String tickerMessage = ((String[]) tickerQueue.elementAt(0))[0];
        String hexTextColor = ((String[]) tickerQueue.elementAt(0))[1];
        String hexBgColor = ((String[]) tickerQueue.elementAt(0))[2];

        int textColor = Integer.parseInt(hexTextColor.substring(2), 16);
        int bgColor = Integer.parseInt(hexBgColor.substring(2), 16);
        int tickerWidth = g.getFont().stringWidth(tickerMessage) + 15;
        
        // The message starts at the right edge and moves left as tickerOffset grows; screens 128
        // wide or less, and Sony Ericsson screens, shift it 5 pixels right.
        int xPos = getWidth() - tickerOffset;
        if ((getWidth() <= 128 || platformName.startsWith("sonyericsson"))) {
          xPos += 5;
        }
        
        g.setColor(bgColor);
        g.fillRect(xPos, 1, tickerWidth, g.getFont().getHeight() + 2);

        g.setColor(textColor);
        g.drawString(tickerMessage, xPos, 2, Graphics.LEFT|Graphics.TOP);

        // Once the right end of the box passes x = 0, the message is dropped and the counters are
        // reset so the next entry starts at the right edge.
        if (xPos+tickerWidth <= 0) {
          tickerQueue.removeElementAt(0);
          tickerOffset = 0;
          tickerFrames = 0;
        } else {
          tickerFrames++;
          // Advances tickerSpeed pixels on every second call, e.g. a speed of 3 averages 1.5
          // pixels per frame.
          if (tickerFrames == 2) {
            tickerOffset += resources.tickerSpeed;
            tickerFrames = 0;
          }
        }
      } catch (final Exception e) {
        e.printStackTrace();
        
        // Any failure, such as an unparsable colour, drops the head entry so it is not retried
        // every frame.
        tickerQueue.removeElementAt(0);
        tickerOffset = 0;
      }
    }
    
    g.setClip(0, 0, width, height);
  }
  
  public final void drawLogo(Graphics g) {
    g.drawImage(bottomLogo, width, height - font.getHeight() - 10, Graphics.RIGHT|Graphics.BOTTOM);
  }
  
  public final void drawFooter(Graphics g) {
    // Clips to the footer band, which starts font height + 8 pixels above the bottom edge.
    g.setClip(0, height - font.getHeight() - 8, width, height - font.getHeight() + 8);  
    g.setFont(font);
    
    //draw footer box
    g.setColor(AppConstants.colorDarkBlue);
    g.fillRect(0, height - g.getFont().getHeight() - 8, width, height - g.getFont().getHeight() + 8);
    
    g.setColor(AppConstants.colorWhite);
    String leftLabel = activeMenu.getLeftLabel();
    String rightLabel = activeMenu.getRightLabel();
    
    // The options list shows its own Select/Cancel labels instead of the screen's.
    if (mode == 2) {
      leftLabel = "Select";
      rightLabel = "Cancel";
    }

    // Labels sit at 2% and 98% of the width, with baselines at 99% of the height.
    g.drawString(leftLabel, (width * 2) / 100, (height * 99) / 100, Graphics.LEFT|Graphics.BOTTOM);
    g.drawString(rightLabel, (width * 98) / 100, (height * 99) / 100, Graphics.RIGHT|Graphics.BOTTOM);
    
    //draw footer ticker
    drawTicker(g, -1L);
    
    g.setClip(0, 0, width, height);  
  }
  
  public final void drawNormalLabel(Graphics g) {
    drawPanel(g, "normal", 0, (height * 12)/100, Graphics.LEFT|Graphics.TOP);
  }
  
  public final void drawOptionsLabel(Graphics g) {
    if (!dialogOpen) {
      // The options panel is bottom-anchored just above the footer.
      drawPanel(g, "options", 0, height - font.getHeight() - 4, Graphics.LEFT|Graphics.BOTTOM);
    }
  }
  
  public final void drawDialogLabel(Graphics g) {
    if (!dialogOpen) {
      drawPanel(g, "dialog", (width * 4)/100, (height * 4)/100, Graphics.LEFT|Graphics.TOP);
    }
  }
  
  public final void drawWaitScreen(Graphics g) {
    // The title strip is 15% of the height, and the panel spans the height minus two such strips.
    int boxHeight = ((height * 15) / 100);
    int panelHeight = height - (boxHeight * 2);
    int panelWidth = (width-10);
    int maxScroll = panelWidth - (boxHeight * 2);
    
    if (waitScroll > maxScroll) {
      waitScroll = maxScroll;
    }
    
    g.setColor(AppConstants.colorSlate);
    g.fillRect(4, boxHeight, panelWidth, panelHeight);
    
    g.setColor(AppConstants.colorBlue);
    g.fillRect(5, boxHeight, panelWidth, BaseCanvas.SMALL_FONT.getHeight() + 4);
    
    Sprite waitIcon = resources.getSprite("hourglass");
    int x = (width - waitIcon.getWidth()) / 2;
    int y = (height - waitIcon.getHeight()) / 2;
    
    waitIcon.setPosition(x, y);
    hourglassTick++;
    
    // Frames 1 and 2 each last five calls, while frame 0 lasts four after a reset.
    if (hourglassTick == 5) {
      hourglassFrame++;
      hourglassTick = 0;
    }
    waitIcon.setFrame(hourglassFrame);
    
    // Frame 3 is set and shown for this one call only, then reset to 0.
    if (hourglassFrame == 3) {
      hourglassFrame = 0;
    }
    
    waitIcon.paint(g);
    
    g.setFont(BaseCanvas.BODY_FONT);
    g.drawString(waitText, centerX, centerY + (BaseCanvas.BODY_FONT.getHeight() * 2), Graphics.HCENTER|Graphics.TOP);
    
    // waitScroll steps by maxScroll/8 and wraps to 0 once it reaches the cap, e.g. a cap of 160
    // gives steps of 20.
    if (waitScroll >= maxScroll) {
      waitScroll = 0;
    } else {
      waitScroll += (maxScroll / 8);
    }
    
    g.setFont(BaseCanvas.SMALL_FONT);
    g.setColor(AppConstants.colorWhite);
    String titleMsg = AppConstants.APP_NAME;
    
    g.drawString(titleMsg, centerX, boxHeight + 2, Graphics.HCENTER|Graphics.TOP);
    
    g.setColor(AppConstants.colorBlack);
    g.drawRect(5, boxHeight, panelWidth, panelHeight);
  }
    
  public final void showOptions() {
    // Repaints the options buffer from the active screen's items, then clears dialogOpen so
    // drawOptionsLabel places it.
    drawOptionsMenu(BaseCanvas.BODY_FONT, activeMenu.getItems());
    dialogOpen = false;
  }
  
  public final void showDialog() {
    // Repaints the dialog buffer, then clears dialogOpen so drawDialogLabel places it.
    drawDialogBox(BaseCanvas.BODY_FONT);
    dialogOpen = false;
  }
  
  public final void layoutScreen() {
    // Menu area is the height minus the 12% header and the footer (font height + 4), e.g. 320 − 38
    // − 20 = 262 with a 16-pixel font.
    int startY = (height * 12) / 100;
    int footerHeight = font.getHeight() + 4;
    
    int usableHeight = height - startY - footerHeight;
    
    activeMenu.setHeight(usableHeight);
    activeMenu.setWidth(width);
    activeMenu.setFont(font);
    activeMenu.layout();
  }
  
  private void drawOptionsMenu(Font f, String[] items) {
    //draw panel
    int startY = (height * 12) / 100;
    int footerHeight = font.getHeight() + 4;
    
    // Footer height is subtracted twice so the bottom-anchored box stays clear of the footer.
    int usableHeight = height - startY - footerHeight * 2;
    
    //build the options text data
    int itemCount = items.length;
    int maxWidth = 0;
    int boxWidth = 0;
    int boxHeight = 0;
    int itemHeight = f.getHeight();
    
    for (int i = 0; i < itemCount; i++) {
      int itemWidth = f.stringWidth(items[i]);
      if (itemWidth > maxWidth) {
        maxWidth = itemWidth;
      }
    }
    
    // Box width is halfway between the widest item and the screen width, e.g. a widest item of 100
    // on a 240 screen gives 170; wider items take the full width.
    if (maxWidth < width) {
      boxWidth = (maxWidth + width) / 2;
    } else if (maxWidth >= width) {
      boxWidth = width;
    }
    
    // Rows are itemHeight tall with 2-pixel gaps, plus 4 pixels of padding, and the total is
    // capped to the usable height.
    boxHeight = 4 + ((itemHeight * itemCount) + ((itemCount-1) * 2));
    if (boxHeight > usableHeight) {
      boxHeight = usableHeight;
    }
    
    //handle scrolling
    int itemY = 4 + ((2 + itemHeight) * selectedIndex) + listScroll;
    if ((itemY + itemHeight) > boxHeight) {
      listScroll -= (itemY - boxHeight + itemHeight);
    } else if (itemY < 0) {
      listScroll -= itemY;
    }
    
    //handle the panel
    Graphics g = NavigationManager.getInstance().getGraphics("options", boxWidth+1, boxHeight);
    g.setFont(f);
    
    YBMidlet.drawGradientRect(0, 0, boxWidth, boxHeight, AppConstants.colorBlue, AppConstants.colorBlack, 15, g);
    
    g.setColor(AppConstants.colorDarkBlue);
    g.drawRect(-1, -1, boxWidth+2, boxHeight+2);
    g.drawRect(0, 0, boxWidth, boxHeight);
    
    //draw the text
    for (int i = 0; i < itemCount; i++) {
      int itemTextY = listScroll + 2 + ((itemHeight + 2) * i);
      
      g.setColor(AppConstants.colorWhite);
      
      // The selected row gets a yellow bar and black text, and the other rows are white.
      if (selectedIndex == i) {
        g.setColor(AppConstants.colorYellow);
        g.fillRect(contentX - 2, itemTextY - 1, boxWidth - 8, itemHeight + 2);
        
        g.setColor(AppConstants.colorBlack);
      }
      
      g.drawString(items[i], contentX, itemTextY, Graphics.LEFT|Graphics.TOP);
    }
    
    NavigationManager.getInstance().flushGraphics("options");
  }
    
  private void drawDialogBox(Font f) {   
    // The dialog fills the screen minus 4% margins on each side, matching the placement in
    // drawDialogLabel.
    int boxHeight = height - ((height * 4) / 100) - ((height * 4) / 100);
    int boxWidth = width - ((width * 4) / 100) - ((width * 4) / 100);
    
    int headerHeight = (f.getHeight() + 4);
    int footerHeight = (f.getHeight() + 4);
    
    int panelHeight = boxHeight - headerHeight - footerHeight;
    
    // A freshly shown dialog starts its text 2 pixels below the header.
    if (dialogScroll == scrollDefault) {
      dialogScroll = 0 + headerHeight + 2;
    }
    
    Graphics g = NavigationManager.getInstance().getGraphics("dialog", boxWidth+3, boxHeight);
    g.setFont(this.font);
    
    //draw the dialog header
    g.setColor(AppConstants.colorBlue);
    g.fillRect(0, 0, boxWidth, headerHeight);
    
    g.setColor(AppConstants.colorSlate);
    g.fillRect(0, 0 + headerHeight, boxWidth, panelHeight);
    
    // Clips the text area to below the header so scrolled lines do not paint over the title.
    g.clipRect(0, 0 + headerHeight + 2, boxWidth, boxHeight);
    
    //draw the text
    String text = messageText;
    f = BaseCanvas.BODY_FONT;
    
    g.setFont(f);
    
    // Text is rewrapped with BODY_FONT into a new Vector on every paint, inset by contentX on both
    // sides.
    wrappedLines.removeAllElements();
    wrappedLines = null;
    
    wrappedLines = YBMidlet.wrap(text, f, contentX, boxWidth-(contentX*2));
    int numLines = wrappedLines.size();
    int stringHeight = f.getHeight();
    
    g.setColor(AppConstants.colorBlack);
    
    for (int i = 0; i < numLines; i++) {
      // Line i is drawn at dialogScroll + 2·contentX + i·(font height + 2).
      int position = contentX * 2;
      position += (stringHeight + 2) * (i);
      
      g.drawString((String) wrappedLines.elementAt(i) , 7, dialogScroll + position  , Graphics.LEFT|Graphics.TOP);
    }
    
    g.setClip(0, 0, width, height);
    
    //draw border around panel
    g.setColor(AppConstants.colorBlue);
    g.drawRect(0, 0, boxWidth, boxHeight - (footerHeight / 2));
    
    g.setFont(this.font);
    
    //draw the dialog footer
    int footerY = (0 + (headerHeight + panelHeight));
    // Mode 1 titles the panel "Message:" and draws a rounded OK button above the footer. Mode 3
    // titles it "Confirm :" and puts YES at the left and NO at the right of the footer, matching
    // onKeyConfirm and onKeyBack.
    if (mode == 1) {
      g.setColor(AppConstants.colorWhite);
      g.drawString("Message:", centerX, 2, Graphics.HCENTER|Graphics.TOP);
      
      g.setColor(AppConstants.colorBlue);
      g.fillRect(0, footerY, boxWidth, footerHeight);
      
      g.setFont(BaseCanvas.LARGE_FONT);
      int txt_width = g.getFont().stringWidth("OK");
      int x = centerX - txt_width;
      
      int y = footerY - (g.getFont().getHeight()*2);
      
      g.setColor(AppConstants.colorBlue);
      g.fillRoundRect(x-5, y-2, txt_width+10, (g.getFont().getHeight() + 5), 7, 7);
      g.setColor(AppConstants.colorWhite);
      
      g.drawString("OK", x, y, Graphics.LEFT|Graphics.TOP);
    } else if (mode == 3) {
      g.setColor(AppConstants.colorWhite);
      g.drawString("Confirm :", centerX, 2, Graphics.HCENTER|Graphics.TOP);
      
      g.setColor(AppConstants.colorBlue);
      g.fillRect(0, footerY, boxWidth, footerHeight);
      
      g.setColor(AppConstants.colorWhite);
      
      int txt_width = g.getFont().stringWidth("NO") + 5;
      int y = 0 + headerHeight + panelHeight + footerHeight;
      
      g.drawString("YES", 5, y - 2, Graphics.LEFT|Graphics.BOTTOM);
      g.drawString("NO", boxWidth - txt_width, y - 2, Graphics.LEFT|Graphics.BOTTOM);
    }
    
    NavigationManager.getInstance().flushGraphics("dialog");
  }
  
  private void setConfirmState(String message, String primary, String secondary) {
    // Stores the texts that onKeyConfirm and onKeyBack hand to AppController, and marks
    // dialogScroll for reset before entering confirm mode.
    dialogScroll = scrollDefault;
    
    primaryText = primary;
    secondaryText = secondary;
    messageText = message;
    
    setState(3);
  }
  
  private void showMessage(String msg) {
    dialogScroll = scrollDefault;

    messageText = msg;
    setState(1);
  }
  
  public final void showAlert(String msg) {
    dialogOpen = true;
    
    // Enters message mode and shows the canvas before clearing startupPending.
    showMessage(msg);
    show();
    
    resources.startupPending = false;
  }
  
  /**
   * The parameter order differs from setConfirmState: primary comes first here and the message
   * second.
   */
  public final void showConfirmDialog(String primary, String message, String secondary) {
    dialogOpen = true;
    
    setConfirmState(message, primary, secondary);
    show();
    
    resources.startupPending = false;
  }
  
  public final void showWait(String text) {
    waitText = text;
    // Each wait screen restarts its scroll cycle from 0.
    waitScroll = 0;
    
    setState(4);
  }
  
  public final void openOptions() {
    dialogOpen = true;
    
    setState(2);
    
    // Selection and scroll are reset on each open, so the list starts at its first item.
    selectedIndex = 0;
    listScroll = 0;
    
    NavigationManager.getInstance().navigateTo("options");
  }
  
  //triggerd when a key is PRESSED
  private void updateDebugCode(final int inputKey) {    
    //up x4, down x4, then left, right, left, right turns the debugger on
    if (inputKey == 1) {
      // The string length counts matched steps: up presses take it from 0 to 4, down presses from
      // 4 to 8, then left, right, left, right take it to 12. Any key out of order resets it to "".
      if (debugCode.length() == 0) {
        debugCode = "1";
      } else if (debugCode.length() == 1) {
        debugCode = "12";
      } else if (debugCode.length() == 2) {
        debugCode = "123";
      } else if (debugCode.length() == 3) {
        debugCode = "1234";
      } else {
        debugCode = "";
      }
    } else if (inputKey == 2) {
      if (debugCode.length() == 4) {
        debugCode = "12345";
      } else if (debugCode.length() == 5) {
        debugCode = "123456";
      } else if (debugCode.length() == 6) {
        debugCode = "1234567";
      } else if (debugCode.length() == 7) {
        debugCode = "12345678";
      } else {
        debugCode = "";
      }
    } else if (inputKey == 3) {
      // Left is accepted only at lengths 8 and 10 and right only at 9 and 11, which enforces the
      // alternation.
      if (debugCode.length() == 8) {
        debugCode = "123456789";
      } else if (debugCode.length() == 10) {
        debugCode = "12345678901";
      } else {
        debugCode = "";
      }
    } else if (inputKey == 4) {
      if (debugCode.length() == 9) {
        debugCode = "1234567890";
      } else if (debugCode.length() == 11) {
        debugCode = "123456789012";
      } else {
        debugCode = "";
      }
    }
    
    // Reaching 12 sets loggedIn and queues an ALERT; the next arrow press matches no length and
    // resets the sequence. Select, confirm and back do not call this method, so they leave
    // progress untouched.
    if (debugCode.length() == 12) {
      resources.loggedIn = true;
      resources.pushCommand("ALERT", "", "DEBUGGER ON", "");
    }
  }
  
  public final MessageItem createMessageBox(String sender, String convBody, String convTimestamp, String value, boolean isNew, String colorCode) {
    // Formats the body with its timestamp and new flag, wraps it to textWidth in the conversation
    // font, copies the lines into an array and then clears the Vector.
    String formattedBody = YBMidlet.formatConvMessage(convBody, convTimestamp, value, isNew);
    Vector wrappedBodyText = YBMidlet.wrap(formattedBody, YBMidlet.getFontSizeStyle(true), contentX, textWidth);
    String[] messageBodyLines = new String[wrappedBodyText.size()];
    
    for (int i = 0; i < messageBodyLines.length; i++) {
      String currentLine = (String) wrappedBodyText.elementAt(i);
      messageBodyLines[i] = currentLine;
    }
    
    wrappedBodyText.removeAllElements();
    return new MessageItem(sender, convBody, messageBodyLines, value, colorCode);
  }
  
  public final void clearHistory() {
    // Clears the screen history and the background worker's pending jobs together.
    resources.screens.clear();
    BackgroundWorker.getInstance().clearQueue();
  }
  
  public final void onDigitKey(int keycode) {
    // Only star, 0, 9, 7 and pound are handled; other digit keys do nothing.
    if (keycode == Canvas.KEY_STAR) {
      resources.minimizeApp();
    } else if (keycode == Canvas.KEY_NUM0) {
      resources.showChatRoom();
    } else if (keycode == Canvas.KEY_NUM9) {
      resources.showChatRoomList();
    } else if (keycode == Canvas.KEY_NUM7) {
      resources.showChat();
    } else if (keycode == Canvas.KEY_POUND) {
      resources.refreshRoster();
    }
  }
}
