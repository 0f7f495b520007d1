/*
 * Draws one tab of chat content, either a one-to-one chat or a chat room as chosen by tabType, and
 * moves the selection through its messages. paintRows reads the selected tab from the shared
 * ChatManager and draws a header. It then lays out messages from the tab's scrollPos downward,
 * showing the selected message in full, capping the others at two lines and drawing inline smiley
 * sprites. scrollUp and scrollDown change the selection stored on the ChatEntry or ChatRoom, and
 * paintRows moves scrollPos so the selection lands in view. When the selected message is taller
 * than the view, overflowed makes the scroll keys move scrollOffset inside it instead.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import org.d3s.ybjava.midlet.YBMidlet;

public final class ChatPanel extends Widget {
   /**
    * Index of the last message drawn in the latest paint; paintRows compares it with selectedRow
    * to detect a selection below the drawn range.
    */
   public int lastVisible;
   /**
    * Y coordinate where the message area begins, just under the title bar; set by paintRows before
    * any row is drawn.
    */
   public int contentTop;
   public int remainingHeight;
   public ChatManager chatManager;
   public ChatEntry chatTab;
   public ChatRoom roomTab;
   /**
    * True while the selected message is the first drawn row and still taller than the view;
    * scrollUp and scrollDown then move scrollOffset instead of the selection.
    */
   public boolean overflowed;
   /**
    * Zero or negative pixel shift added to the first row's top; scrollDown lowers it by one
    * default-font height and scrollUp raises it back toward zero.
    */
   public int scrollOffset = 0;
   /**
    * "CHATTAB" or "CHATROOMTAB" selects which ChatManager list each method reads; any other value
    * matches neither branch.
    */
   public String tabType;
   public Font textFont = YBMidlet.getFontSizeStyle(true);

   public ChatPanel(int x, int y, int width, int height, Font font, Screen screen, String tabType) {
      super(x, y, width, height, font, screen);
      this.tabType = tabType;
      this.chatManager = ChatManager.getInstance();
   }

   /**
    * Returns false only when the selected message lay below the last drawn row; scrollPos has then
    * been advanced so that a later paint starts closer to it.
    */
   public final boolean paintRows(Graphics graphics) {
      boolean complete = true;
      this.textFont = YBMidlet.getFontSizeStyle(true);
      if(this.tabType.equals("CHATTAB")) {
         this.chatTab = this.chatManager.getChatTab(this.selectedIndex);
         this.selectedRow = this.chatTab.selected;
         this.itemCount = this.chatTab.getMessageCount();
         String address = this.chatTab.address;
         Contact contact;
         // A chat whose address no longer resolves to a contact is closed instead of drawn: its
         // unread mark is removed, the tab is closed, and the selection moves to the previous tab,
         // or the roster is shown when no tabs remain.
         if((contact = AccountManager.getInstance().findContact(address)) != null) {
            String title = contact.getTitle();
            graphics.setFont(this.textFont);
            // Header top sits one and a half paddings below the widget header, e.g. y 0,
            // headerHeight 20 and padding 4 give 26.
            int top = this.y + this.headerHeight + this.padding + this.padding / 2;
            // On canvases taller than 128 pixels an extra line shows the contact address with its
            // status sprite placed 3 pixels from the right edge, pushing the title bar down by one
            // font height.
            if(this.screen.chatCanvas.getHeight() > 128) {
               Sprite statusSprite = this.screen.setStatusFrame(contact.getAddress(), "");
               statusSprite.setPosition(this.width - statusSprite.getWidth() - 3, top);
               graphics.setColor(AppConstants.colorBlack);
               graphics.drawString(AppController.fitToWidth(graphics.getFont(), contact.getAddress(), this.width - statusSprite.getWidth() - this.padding, ""), 3, top, Graphics.LEFT | Graphics.TOP);
               statusSprite.paint(graphics);
               top += graphics.getFont().getHeight();
            }

            graphics.setColor(AppConstants.colorBlue);
            graphics.fillRect(2, top, this.width, graphics.getFont().getHeight());
            graphics.setColor(AppConstants.colorWhite);
            title = AppController.fitToWidth(graphics.getFont(), title, this.width - this.padding * 2, "");
            graphics.drawString(title, this.padding, top, Graphics.LEFT | Graphics.TOP);
            this.contentTop = top + graphics.getFont().getHeight();
            // Drawing the chat counts as reading it, so its unread mark is cleared here.
            if(ChatManager.getInstance().hasUnread(address)) {
               ChatManager.getInstance().clearUnread(address);
            }

            this.remainingHeight = this.height - this.contentTop;
            // The row loop starts at scrollPos and raises lastVisible as it draws.
            this.lastVisible = this.chatTab.scrollPos;
         } else {
            if(ChatManager.getInstance().hasUnread(address)) {
               ChatManager.getInstance().unreadMap.remove(address);
            }

            ChatManager.getInstance().closeTab(address);
            if(this.selectedIndex > 0) {
               --this.selectedIndex;
            } else if(this.getTabCount() == 0) {
               this.screen.showRoster();
            }

            this.screen.chatCanvas.setTopRow(0);
         }
      } else if(this.tabType.equals("CHATROOMTAB")) {
         this.roomTab = this.chatManager.getRoom(this.selectedIndex);
         this.selectedRow = this.roomTab.firstVisible;
         this.itemCount = this.roomTab.getMessageCount();
         int top = this.y + this.headerHeight + this.padding + this.padding / 2;
         graphics.setFont(this.textFont);
         graphics.setColor(AppConstants.colorBlue);
         graphics.fillRect(2, top, this.width - this.padding * 2, graphics.getFont().getHeight());
         graphics.setColor(AppConstants.colorWhite);
         String header = AppController.fitToWidth(graphics.getFont(), this.roomTab.topic, this.width - this.padding * 2, "");
         graphics.drawString(header, this.padding, top, Graphics.LEFT | Graphics.TOP);
         this.contentTop = top + graphics.getFont().getHeight();
         this.remainingHeight = this.height - this.contentTop;
         this.lastVisible = this.roomTab.scrollPos;
      }

      graphics.setColor(AppConstants.colorSlate);
      graphics.fillRect(2, this.contentTop, this.width, this.remainingHeight);
      int fontHeight = graphics.getFont().getHeight();
      // Rows are at least 13 pixels tall: an 11-pixel font still gives 13-pixel rows, a 16-pixel
      // font gives 16.
      int rowHeight = fontHeight > 13 ? fontHeight : 13;

      if(this.itemCount > 0) {
         // Clipping at contentTop stops rows shifted up by a negative scrollOffset from painting
         // over the header.
         graphics.setClip(0, this.contentTop, this.width, this.viewHeight);
         graphics.setFont(this.textFont);
         int rowTop = this.scrollOffset + this.contentTop;
         if(this.tabType.equals("CHATTAB")) {
            for(int row = this.chatTab.scrollPos; row < this.itemCount; ++row) {
               MessageItem message;
               boolean plain;
               // Messages that contain the user's own nickname are drawn in a second text color.
               if((message = this.chatTab.getMessage(row)).body.indexOf(LoginController.getInstance().nickname) != -1) {
                  plain = false;
               } else {
                  plain = true;
               }

               String[] lines;
               int lineCount = (lines = message.lines).length;
               // The selected message is drawn in full on a pale background; other messages are
               // capped at two lines, with the background alternating by row parity.
               if(row == this.selectedRow) {
                  graphics.setColor(AppConstants.colorPaleYellow);
                  // If the selected message would run past viewHeight while it is not yet the
                  // first drawn row, drawing starts over one message further down.
                  if(rowTop + lineCount * rowHeight > this.viewHeight) {
                     if(this.chatTab.scrollPos != this.selectedRow) {
                        // selected message does not fit: restart one row further down
                        rowTop = this.scrollOffset + this.contentTop;
                        // row is set to the old scrollPos and the loop's ++row then lands on the
                        // incremented one, e.g. scrollPos 3 restarts drawing at row 4 after the
                        // background is repainted.
                        row = this.chatTab.scrollPos;
                        this.chatTab.scrollPos++;
                        graphics.setColor(AppConstants.colorSlate);
                        graphics.fillRect(this.padding, this.contentTop, this.width, this.remainingHeight);
                        continue;
                     }

                     // The selected message is already the first row and still too tall, so the
                     // scroll keys switch to moving inside it.
                     this.overflowed = true;
                  } else {
                     // When the selected message fits, any offset inside it is discarded.
                     this.scrollOffset = 0;
                     this.overflowed = false;
                  }
               } else {
                  lineCount = lineCount > 2?2:lineCount;
                  if(row % 2 == 0) {
                     graphics.setColor(AppConstants.colorSlate);
                  } else {
                     graphics.setColor(AppConstants.colorGray);
                  }
               }

               int blockHeight = lineCount * rowHeight;
               graphics.fillRect(this.padding, rowTop, this.width - this.padding * 2 - this.scrollBarWidth, blockHeight);
               if(plain) {
                  graphics.setColor(255);
               } else {
                  graphics.setColor(16711680);
               }

               Font lineFont = this.textFont;

               for(int lineIndex = 0; lineIndex < lineCount; ++lineIndex) {
                  boolean truncated = false;
                  String line = lines[lineIndex];
                  // For a capped message with more than two lines, the second line gets " ... "
                  // appended and the line loop stops after drawing it.
                  if(row != this.selectedRow && lines.length > 2 && lineIndex == 1) {
                     line = line + " ... ";
                     truncated = true;
                  }

                  int textX = this.padding + 1;
                  int smileyPos = line.indexOf("<S");

                  // smileys are encoded as "<Snn}"
                  while(smileyPos != -1 && smileyPos + 4 < line.length()) {
                     // The test smileyPos + 4 < length guarantees the '}' index exists; a "<S"
                     // without '}' four characters on is skipped by searching again two characters
                     // later.
                     if(line.charAt(smileyPos + 4) != '}') {
                        smileyPos = line.indexOf("<S", smileyPos + 2);
                     } else {
                        // Text before the smiley is drawn, x advances by its width plus 1, the
                        // sprite follows, and the rest after '}' is scanned again, e.g. "hi <S03}
                        // yo" draws "hi ", frame 3, then " yo".
                        int textY = rowTop + 1 + rowHeight * lineIndex;
                        String before = line.substring(0, smileyPos);
                        graphics.drawString(before, textX, textY, Graphics.LEFT | Graphics.TOP);
                        textX += lineFont.stringWidth(before) + 1;
                        String code = line.substring(smileyPos + 2, smileyPos + 4);
                        int smileyIndex = 0;

                        try {
                           // An unparsable code leaves index 0, so frame 0 is drawn.
                           smileyIndex = Integer.parseInt(code);
                        } catch (Exception e) {
                           ;
                        }

                        Sprite smiley = this.screen.setSmileyFrame(smileyIndex);
                        smiley.setPosition(textX, textY);
                        smiley.paint(graphics);
                        textX += smiley.getWidth() + 1;
                        line = line.substring(smileyPos + 5);
                        smileyPos = line.indexOf("<S");
                     }
                  }

                  graphics.drawString(line, textX, rowTop + 1 + rowHeight * lineIndex, Graphics.LEFT | Graphics.TOP);
                  if(truncated) {
                     break;
                  }
               }

               // The loop stops after the first message whose bottom passes viewHeight, which is
               // drawn partly; lastVisible then holds that row.
               rowTop += blockHeight;
               this.lastVisible = row;
               if(rowTop > this.viewHeight) {
                  break;
               }
            }

            // A selection below the drawn range moves scrollPos by shift plus 1 and marks the
            // paint incomplete, e.g. lastVisible 5 and selectedRow 8 give shift 3 and scrollPos
            // +4.
            if(this.selectedRow > this.lastVisible) {
               int shift = this.selectedRow - this.lastVisible;
               this.lastVisible += shift;
               this.chatTab.scrollPos += shift + 1;
               complete = false;
            }
         } else if(this.tabType.equals("CHATROOMTAB")) {
            graphics.setFont(this.textFont);

            for(int row = this.roomTab.scrollPos; row < this.itemCount; ++row) {
               MessageItem message;
               boolean plain;
               if((message = this.roomTab.getMessage(row)).body.indexOf(LoginController.getInstance().alias) != -1) {
                  plain = false;
               } else {
                  plain = true;
               }

               String[] lines;
               int lineCount = (lines = message.lines).length;
               if(row == this.selectedRow) {
                  graphics.setColor(AppConstants.colorPaleYellow);
                  if(rowTop + lineCount * rowHeight > this.viewHeight) {
                     if(this.roomTab.scrollPos != this.selectedRow) {
                        // selected message does not fit: restart one row further down
                        rowTop = this.scrollOffset + this.contentTop;
                        row = this.roomTab.scrollPos;
                        this.roomTab.scrollPos++;
                        graphics.setColor(AppConstants.colorSlate);
                        graphics.fillRect(this.padding, this.contentTop, this.width, this.remainingHeight);
                        continue;
                     }

                     this.overflowed = true;
                  } else {
                     this.scrollOffset = 0;
                     this.overflowed = false;
                  }
               } else {
                  lineCount = lineCount > 2?2:lineCount;
                  if(row % 2 == 0) {
                     graphics.setColor(AppConstants.colorSlate);
                  } else {
                     graphics.setColor(AppConstants.colorGray);
                  }
               }

               int blockHeight = lineCount * rowHeight;
               graphics.fillRect(this.padding, rowTop, this.width - this.padding * 2 - this.scrollBarWidth, blockHeight);
               this.roomTab.getUserRole(message.body);
               graphics.setColor(message.getColorValue());
               if(message.body.equals("MOTD")) {
                  graphics.setColor(message.getColorValue());
               }

               Font lineFont = this.textFont;

               for(int lineIndex = 0; lineIndex < lineCount; ++lineIndex) {
                  boolean truncated = false;
                  String line = lines[lineIndex];
                  if(row != this.selectedRow && lines.length > 2 && lineIndex == 1) {
                     line = line + " ... ";
                     truncated = true;
                  }

                  int textX = this.padding + 1;
                  int smileyPos = line.indexOf("<S");

                  // smileys are encoded as "<Snn}"
                  while(smileyPos != -1 && smileyPos + 4 < line.length()) {
                     if(line.charAt(smileyPos + 4) != '}') {
                        smileyPos = line.indexOf("<S", smileyPos + 2);
                     } else {
                        int textY = rowTop + 1 + rowHeight * lineIndex;
                        String before = line.substring(0, smileyPos);
                        graphics.drawString(before, textX, textY, Graphics.LEFT | Graphics.TOP);
                        textX += lineFont.stringWidth(before) + 1;
                        String code = line.substring(smileyPos + 2, smileyPos + 4);
                        int smileyIndex = 0;

                        try {
                           smileyIndex = Integer.parseInt(code);
                        } catch (Exception e) {
                           ;
                        }

                        Sprite smiley = this.screen.setSmileyFrame(smileyIndex);
                        smiley.setPosition(textX, textY);
                        smiley.paint(graphics);
                        textX += smiley.getWidth() + 1;
                        line = line.substring(smileyPos + 5);
                        smileyPos = line.indexOf("<S");
                     }
                  }

                  graphics.drawString(line, textX, rowTop + 1 + rowHeight * lineIndex, Graphics.LEFT | Graphics.TOP);
                  if(truncated) {
                     break;
                  }
               }

               rowTop += blockHeight;
               this.lastVisible = row;
               if(rowTop > this.viewHeight) {
                  break;
               }
            }

            if(this.selectedRow > this.lastVisible) {
               int shift = this.selectedRow - this.lastVisible;
               this.lastVisible += shift;
               this.roomTab.scrollPos += shift + 1;
               complete = false;
            }
         }

         // The clip is widened back to the full width before the scroll bar is drawn at the right
         // edge.
         graphics.setClip(0, 0, this.width, this.viewHeight);
         int trackHeight = this.height - this.contentTop;
         // Thumb position and size are proportional to itemCount, which is positive here: track
         // 100 with 20 messages and row 5 gives top 25 and height 5; with more messages than track
         // pixels the height is 0.
         int thumbTop = this.selectedRow * trackHeight / this.itemCount;
         int thumbHeight = trackHeight / this.itemCount;
         graphics.setColor(AppConstants.colorBlue);
         graphics.fillRect(this.width - (this.scrollBarWidth + 1), this.contentTop, this.scrollBarWidth, this.height - this.contentTop);
         graphics.setColor(AppConstants.colorYellow);
         graphics.fillRect(this.width - this.scrollBarWidth, this.contentTop + thumbTop, this.scrollBarWidth - 2, thumbHeight);
      }

      return complete;
   }

   /**
    * Builds the label, font and color for tab index: the selected tab uses selectedFont, a chat
    * tab whose chat is not open uses inactiveFont in dark blue, chat labels use the display name
    * and room labels the room name.
    */
   public final RowInfo getRowInfo(int index) {
      RowInfo info = new RowInfo();
      if(this.tabType.equals("CHATTAB")) {
         String address = this.chatManager.getChatTab(index).address;
         String displayName = AccountManager.getInstance().getDisplayName(address);
         if(this.selectedIndex == index) {
            info.font = this.screen.chatCanvas.selectedFont;
            info.color = AppConstants.colorBlack;
         } else if(!ChatManager.getInstance().isOpen(address)) {
            info.color = AppConstants.colorDarkBlue;
            info.font = this.screen.chatCanvas.inactiveFont;
         } else {
            info.font = this.screen.chatCanvas.activeFont;
            info.color = AppConstants.colorBlack;
         }

         info.text = displayName;
      } else if(this.tabType.equals("CHATROOMTAB")) {
         info.color = AppConstants.colorBlack;
         if(this.selectedIndex == index) {
            info.font = this.screen.chatCanvas.selectedFont;
         } else {
            info.font = this.screen.chatCanvas.activeFont;
         }

         info.text = this.chatManager.getRoom(index).name;
      }

      return info;
   }

   /**
    * Counts open chats or joined rooms for this panel's type, and 0 for any other type.
    */
   public final int getTabCount() {
      return this.tabType.equals("CHATTAB")?this.chatManager.getChatCount():(this.tabType.equals("CHATROOMTAB")?this.chatManager.joinedRooms.size():0);
   }

   /**
    * After the superclass refresh, selectedRow is reloaded from the selected tab's stored
    * selection, so each tab keeps its own position.
    */
   public final void refreshSelection() {
      super.refreshSelection();
      if(this.tabType.equals("CHATTAB")) {
         this.selectedRow = this.chatManager.getChatTab(this.selectedIndex).selected;
      } else if(this.tabType.equals("CHATROOMTAB")) {
         this.selectedRow = this.chatManager.getRoom(this.selectedIndex).firstVisible;
      }

   }

   /**
    * While overflowed, raises scrollOffset one default-font line at a time; once it is no longer
    * negative, overflowed is cleared and the call repeats to move the selection up one message
    * instead.
    */
   public final void scrollUp() {
      if(this.overflowed) {
         if(this.scrollOffset < 0) {
            this.scrollOffset += BaseCanvas.defaultFont.getHeight();
         } else {
            this.overflowed = false;
            this.scrollUp();
         }

      } else {
         // Moving up clears atBottom and pulls scrollPos back when the selection rises above the
         // first drawn row.
         if(this.selectedRow > 0) {
            if(this.tabType.equals("CHATTAB")) {
               ChatEntry entry;
               --(entry = this.chatManager.getChatTab(this.selectedIndex)).selected;
               this.selectedRow = entry.selected;
               if(this.selectedRow < this.chatManager.getChatTab(this.selectedIndex).scrollPos) {
                  this.chatManager.getChatTab(this.selectedIndex).scrollPos = this.selectedRow;
               }

               entry.atBottom = false;
            } else if(this.tabType.equals("CHATROOMTAB")) {
               ChatRoom room;
               --(room = this.chatManager.getRoom(this.selectedIndex)).firstVisible;
               this.selectedRow = room.firstVisible;
               if(this.selectedRow < this.chatManager.getRoom(this.selectedIndex).scrollPos) {
                  this.chatManager.getRoom(this.selectedIndex).scrollPos = this.selectedRow;
               }

               room.atBottom = false;
            }
         }

      }
   }

   /**
    * While overflowed, each call lowers scrollOffset by one default-font line with no lower bound;
    * otherwise the selection moves down one message, and reaching the last message sets atBottom.
    */
   public final void scrollDown() {
      if(this.overflowed) {
         this.scrollOffset -= BaseCanvas.defaultFont.getHeight();
      } else if(this.tabType.equals("CHATTAB")) {
         int messageCount = this.chatManager.getChatTab(this.selectedIndex).getMessageCount();
         if(this.selectedRow < messageCount - 1) {
            ChatEntry entry;
            ++(entry = this.chatManager.getChatTab(this.selectedIndex)).selected;
            this.selectedRow = entry.selected;
            if(this.selectedRow == messageCount - 1) {
               entry.atBottom = true;
            }
         }

      } else {
         if(this.tabType.equals("CHATROOMTAB")) {
            int messageCount = this.chatManager.getRoom(this.selectedIndex).getMessageCount();
            if(this.selectedRow < messageCount - 1) {
               ChatRoom room;
               ++(room = this.chatManager.getRoom(this.selectedIndex)).firstVisible;
               this.selectedRow = room.firstVisible;
               if(this.selectedRow == messageCount - 1) {
                  room.atBottom = true;
               }
            }
         }

      }
   }

   /**
    * owner must be a ChatScreen, or the cast throws ClassCastException.
    */
   public final void goBack() {
      ((ChatScreen)this.owner).refreshInput();
   }
}
