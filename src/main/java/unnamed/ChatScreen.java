/*
 * Runs one of four canvas screens, chosen by the type string given to the constructor: the contact
 * roster ("ROSTER"), one-to-one conversation tabs ("CHAT"), joined chat rooms ("CHATROOM") and the
 * camera photo view ("CAPTUREPHOTO"). Key presses arrive through the navigation methods and go to
 * a RosterTab or ChatPanel, which paintTabs creates only on the first layout, so layout must run
 * before navigation or refreshMenu touches those panels. The left soft key calls refreshMenu to
 * pick a menu array for the current selection, and onItemSelected matches the chosen text against
 * the controller's labels to open forms, change presence, swap in sub-menus or start photo
 * capture. The message TextBox, the smiley List and the camera viewfinder all report to
 * commandAction, which sends text, inserts smiley codes or starts a snapshot on a worker thread.
 * The static selectedContact is set from the roster and read by the other instances, including the
 * photo screen's Send entry.
 */
package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import org.d3s.ybjava.midlet.YBMidlet;

/**
 * Acts both as the Screen the canvas calls for painting, keys and menus, and as the
 * CommandListener of the TextBox, List and viewfinder Canvas it shows, so every command from those
 * displayables ends up in commandAction.
 */
public final class ChatScreen implements Screen, CommandListener {
   /**
    * screenType is read only in the constructor; every later branch tests baseType, which starts
    * with the same value.
    */
   public String screenType;
   public String baseType;
   public int height;
   public int width;
   public Font font;
   /**
    * Entries of the options menu now on offer; onItemSelected replaces the array when a sub-menu
    * opens, and refreshMenu restores the base menu for the current selection before the menu is
    * opened again.
    */
   public String[] commands;
   public AppController controller;
   public ChatPanel chatTab;
   public ChatRoom chatRoom;
   public String currentAddress;
   public TextBox inputBox;
   /**
    * Addresses behind the entries of the unread sub-menu, stored in the same order as the display
    * names shown there, so a menu index picks its address directly.
    */
   public Vector pendingNames;
   public RosterTab rosterTab;
   /**
    * Static and so shared by every instance: selectCurrentContact sets it from the roster, and the
    * contact entries and the photo screen's Send entry read it, so the value can come from a
    * selection made on another screen.
    */
   public static String selectedContact;
   /**
    * Row height is the base font height plus 4 pixels; with a 14-pixel font this gives 18, so a
    * mode-3 snapshot preview is scaled to fit 54 by 54.
    */
   public int cellSize = BaseCanvas.font.getHeight() + 4;
   /**
    * Both commands sit on the viewfinder canvas; commandAction tells them apart by type only,
    * SCREEN taking a snapshot and BACK closing the player.
    */
   private Command backCommand = new Command("Back", Command.BACK, 1);
   private Command captureCommand = new Command("Capture", Command.SCREEN, 1);
   /**
    * Camera player and its video control exist from startVideoCapture until a snapshot succeeds or
    * Back on the viewfinder closes them.
    */
   private Player player;
   private VideoControl videoControl;
   public Image[] smileyImages = null;
   public List smileyList = null;
   /**
    * Part before the '@' of the last address used for SMS, the text portal or a call.
    */
   private String phoneNumber;
   /**
    * Names the generated sub-menu that commands holds: 1 for unread chats, 2 for logout accounts,
    * 3 for add-contact services, 0 for none; the last branch of onItemSelected reads it and then
    * resets it.
    */
   public int menuMode;
   /**
    * Encoding of the kept snapshot, which Send turns into the file extension.
    */
   public String imageFormat = "jpeg";
   /**
    * Only the value 3 is tested, and it makes a successful snapshot also put a small preview on
    * the browser page.
    */
   public int captureMode = 1;
   public Image preview = null;

   /**
    * Chooses the first menu and the input resources for the type; the two chat types build the
    * smiley list and a message box, while the roster and photo types release any smiley resources.
    */
   public ChatScreen(String type) {
      this.screenType = type;
      this.baseType = type;
      this.controller = AppController.getInstance();
      if(this.screenType.equals("CHAT")) {
         this.commands = this.controller.chatMenuItems;
         // Built here because the box's smiley command shows this list directly without building
         // it.
         this.buildSmileyList();
      } else if(this.screenType.equals("CHATROOM")) {
         this.commands = this.controller.roomMemberMenuItems;
         this.buildSmileyList();
      } else if(this.screenType.equals("ROSTER")) {
         this.commands = this.controller.loginMenuItems;
         // The roster starts with an empty unread-address list.
         this.pendingNames = null;
         this.pendingNames = new Vector();
         this.clearSmileys();
      } else if(this.screenType.equals("CAPTUREPHOTO")) {
         // The photo screen gets a fixed two-entry menu; onItemSelected matches these literal
         // strings, and refreshMenu leaves the array unchanged for this type.
         this.commands = new String[]{"Send", "Retake SnapShot"};
         this.clearSmileys();
         if(LoginController.getInstance().userName.equals("")) {
            LoginController.getInstance().updatePhotoUrl(LoginController.getInstance().photoUrl);
         }
      }

      // Only chat types get a message box, limited to 300 characters of any input; all five of its
      // commands report back to commandAction through the listener set below.
      if(this.screenType.equals("CHAT") || this.screenType.equals("CHATROOM")) {
         if(this.inputBox == null) {
            this.inputBox = new TextBox("Message", "", 300, TextField.ANY);
            this.inputBox.addCommand(new Command("Send", Command.OK, 0));
            this.inputBox.addCommand(new Command("Insert YehBA* smileys", Command.OK, 0));
            this.inputBox.addCommand(new Command("Copy", Command.OK, 0));
            this.inputBox.addCommand(new Command("Paste", Command.OK, 0));
            this.inputBox.addCommand(new Command("Back", Command.BACK, 1));
            this.inputBox.setCommandListener(this);
            return;
         }
      } else {
         this.inputBox = null;
      }

   }

   public final void setWidth(int width) {
      this.width = width;
   }

   public final void setHeight(int height) {
      this.height = height;
   }

   public final void setFont(Font font) {
      this.font = font;
   }

   public final String[] getItems() {
      return this.commands;
   }

   public final String getLeftLabel() {
      return "Options";
   }

   /**
    * The roster shows no right soft key label; every other type shows Back, which onBack turns
    * into resetCapture.
    */
   public final String getRightLabel() {
      return this.baseType.equals("ROSTER")?"":"Back";
   }

   /**
    * Tells the sources apart by displayable class and then by command type, using the MIDP
    * constants SCREEN = 1, BACK = 2 and OK = 4: the message TextBox, the smiley List, and any
    * other displayable, which here is the viewfinder canvas.
    */
   public final void commandAction(Command command, Displayable displayable) {
      if(displayable instanceof TextBox) {
         // Send, the smiley entry, Copy and Paste all have type OK, so the label decides the
         // action.
         if(command.getCommandType() == 4) {
            if(command.getLabel().equals("Send")) {
               String body;
               if(this.baseType.equals("CHATROOM")) {
                  // The target room is the one at the chat panel's selected index, read before the
                  // box text.
                  String roomName = ChatManager.getInstance().getRoom(this.chatTab.selectedIndex).name;
                  // Room messages made only of whitespace are not sent, but the box is still
                  // cleared and the room view shown again.
                  if((body = this.inputBox.getString()).trim().length() > 0) {
                     LoginController.getInstance().sendRoomMessage(roomName, body);
                     // In fast chat mode the message is shown locally at once; '!' messages are commands
                     if(LoginController.getInstance().fastChatMode && body.charAt(0) != '!') {
                        // The local echo uses the own alias, with empty address and timestamp
                        // strings.
                        MessageItem message = this.controller.chatCanvas.createMessageBox("", LoginController.getInstance().alias, body, "", false, "");
                        ChatManager.getInstance().addRoomMessage(roomName, message);
                     }
                  }

                  this.inputBox.setString("");
                  this.controller.showChatRoom();
               } else if(this.baseType.equals("CHAT")) {
                  String address = this.getCurrentAddress();
                  // Private chats send any non-empty text, whitespace included, to the address of
                  // the selected tab.
                  if((body = this.inputBox.getString()).length() > 0) {
                     LoginController.getInstance().sendMessage(address, body);
                     // Calendar fields 1, 2, 5, 11, 12 and 13 are year, zero-based month, day of
                     // month, hour of day, minute and second; the month gets one added.
                     String year = String.valueOf(Calendar.getInstance().get(1));
                     String month = String.valueOf(Calendar.getInstance().get(2) + 1);
                     String day = String.valueOf(Calendar.getInstance().get(5));
                     String hour = String.valueOf(Calendar.getInstance().get(11));
                     String minute = String.valueOf(Calendar.getInstance().get(12));
                     String second = String.valueOf(Calendar.getInstance().get(13));
                     // Fields are joined without zero padding, so month 3 and day 5 give "35"
                     // after the year, and 9:07:04 gives ":974".
                     String timestamp = new StringBuffer().append(year).append(month).append(day).append(":").append(hour).append(minute).append(second).toString();
                     // The sent message is stored as a local entry, flagged true, under the own
                     // nickname with the built timestamp.
                     ChatManager.getInstance().addMessage(this.controller.chatCanvas.createMessageBox(address, LoginController.getInstance().nickname, body, timestamp, true, ""));
                  }

                  this.inputBox.setString("");
                  this.controller.showChat();
               }

               // Both send paths end with a redraw so the new entry is painted.
               this.controller.refreshCanvas();
            } else if(command.getLabel().equals("Insert YehBA* smileys")) {
               // The listener is set again before showing, so List commands come back to this
               // method.
               this.smileyList.setCommandListener(this);
               this.controller.showDisplayable(this.smileyList);
            } else if(command.getLabel().equals("Copy")) {
               // Copy keeps the box's whole text on the controller, where Paste reads it back,
               // then the box is shown again.
               this.controller.blankText = this.inputBox.getString();
               this.refreshInput();
            } else if(command.getLabel().equals("Paste")) {
               // Pasted at the end of the text.
               this.inputBox.insert(this.controller.blankText, this.inputBox.size());
               this.refreshInput();
            }
         } else if(command.getCommandType() == 2) {
            // Back from the box returns to the canvas view matching the base type.
            if(this.baseType.equals("CHATROOM")) {
               this.controller.showChatRoom();
            } else if(this.baseType.equals("CHAT")) {
               this.controller.showChat();
            }

            this.controller.refreshCanvas();
         }
      }

      if(displayable instanceof List) {
         // The IMPLICIT list fires SELECT_COMMAND when an entry is picked; its index is mapped to
         // the smiley code, which insertText adds to the message before showing the box again.
         if(command.equals(List.SELECT_COMMAND)) {
            int selectedIndex = this.smileyList.getSelectedIndex();
            this.insertText(this.controller.getSmileyCode(selectedIndex));
            return;
         }

         // Back from the smiley list returns to the chat or room view without changing the
         // message.
         if(command.getCommandType() == 2) {
            if(this.baseType.equals("CHATROOM")) {
               this.controller.showChatRoom();
            } else if(this.baseType.equals("CHAT")) {
               this.controller.showChat();
            }

            this.controller.refreshCanvas();
            return;
         }
      } else {
         // Commands from the other displayables, such as the camera canvas
         if(command.getCommandType() == 1) {
            // Type SCREEN here is the viewfinder's Capture command.
            this.takeSnapshot();
            return;
         }

         if(command.getCommandType() == 2) {
            // Back from the viewfinder closes the player and drops any captured bytes; no view is
            // switched here, only the canvas is refreshed.
            if(this.baseType.equals("CAPTUREPHOTO")) {
               if(this.player != null) {
                  this.player.close();
                  this.player = null;
                  this.videoControl = null;
                  this.controller.sharedPhotoBytes = null;
               }
            } else if(this.baseType.equals("CHATROOM")) {
               this.controller.showChatRoom();
            } else if(this.baseType.equals("CHAT")) {
               this.controller.showChat();
            }

            this.controller.refreshCanvas();
         }
      }

   }

   /**
    * Every layout repaints the whole screen into the navigation buffer.
    */
   public final void layout() {
      this.drawScreen();
   }

   /**
    * Keys are ignored while the active panel is empty; roster moves check the row count and chat
    * moves check the tab count.
    */
   public final void onUp() {
      if(this.baseType.equals("ROSTER")) {
         if(this.rosterTab.getRowCount() == 0) {
            return;
         }

         this.rosterTab.moveUp();
      } else if(this.baseType.equals("CHATROOM") || this.baseType.equals("CHAT")) {
         if(this.chatTab.getTabCount() == 0) {
            return;
         }

         this.chatTab.moveUp();
      }

      return;
   }

   public final void onDown() {
      if(this.baseType.equals("ROSTER")) {
         if(this.rosterTab.getRowCount() == 0) {
            return;
         }

         this.rosterTab.moveDown();
      } else if(this.baseType.equals("CHATROOM") || this.baseType.equals("CHAT")) {
         if(this.chatTab.getTabCount() == 0) {
            return;
         }

         this.chatTab.moveDown();
      }

      return;
   }

   /**
    * Left and right page the panel; for the roster these check the tab count rather than the row
    * count.
    */
   public final void onLeft() {
      if(this.baseType.equals("ROSTER")) {
         if(this.rosterTab.getTabCount() == 0) {
            return;
         }

         this.rosterTab.pageUp();
      } else if(this.baseType.equals("CHATROOM") || this.baseType.equals("CHAT")) {
         if(this.chatTab.getTabCount() == 0) {
            return;
         }

         this.chatTab.pageUp();
      }

      return;
   }

   public final void onRight() {
      if(this.baseType.equals("ROSTER")) {
         if(this.rosterTab.getTabCount() == 0) {
            return;
         }

         this.rosterTab.pageDown();
      } else if(this.baseType.equals("CHATROOM") || this.baseType.equals("CHAT")) {
         if(this.chatTab.getTabCount() == 0) {
            return;
         }

         this.chatTab.pageDown();
      }

      return;
   }

   /**
    * Select toggles the highlighted roster row, or calls goBack on a chat panel.
    */
   public final void onSelect() {
      if(this.baseType.equals("ROSTER")) {
         if(this.rosterTab.getRowCount() == 0) {
            return;
         }

         this.rosterTab.toggleSelected();
      } else if(this.baseType.equals("CHATROOM") || this.baseType.equals("CHAT")) {
         if(this.chatTab.getTabCount() == 0) {
            return;
         }

         this.chatTab.goBack();
      }

      return;
   }

   /**
    * On the roster with services enabled, a selected group wins, then a selected service, then
    * pending unread messages, and the plain status menu comes last; without services only the
    * login menu is offered. Chat screens follow the panel's tab type.
    */
   public final void refreshMenu() {
      if(this.baseType.equals("ROSTER")) {
         if(LoginController.getInstance().servicesEnabled) {
            if(this.rosterTab.isGroupSelected()) {
               this.commands = this.controller.chatRoomMenuItems;
            } else if(this.rosterTab.isServiceSelected()) {
               this.commands = this.controller.serviceMenuItems;
            } else if(ChatManager.getInstance().hasUnread()) {
               this.commands = this.controller.unreadStatusMenuItems;
            } else {
               this.commands = this.controller.statusMenuItems;
            }
         } else {
            this.commands = this.controller.loginMenuItems;
         }
      } else if(this.baseType.equals("CAPTUREPHOTO")) {
         // The photo screen keeps its own two-entry menu.
         this.commands = this.commands;
      } else if(this.chatTab.tabType.equals("CHATTAB")) {
         this.commands = this.controller.chatMenuItems;
      } else if(this.chatTab.tabType.equals("CHATROOMTAB")) {
         this.commands = this.controller.roomMemberMenuItems;
      }

      this.controller.chatCanvas.refreshDisplay();
   }

   /**
    * Back leads to the roster from any other type; on every type the held photo bytes in both
    * places are dropped.
    */
   public final void resetCapture() {
      if(!this.baseType.equals("ROSTER")) {
         this.controller.showRoster();
      }

      YBMidlet.imgbytefrmPage = null;
      this.controller.sharedPhotoBytes = null;
   }

   /**
    * Resolves the context first, then compares the entry text with each controller label in turn;
    * the first equal label wins, and only text matching none reaches the generated sub-menu
    * handling at the end.
    */
   public final void onItemSelected(int index) {
      String item = this.commands[index];
      if(this.baseType.equals("CHATROOM")) {
         // Room entries further down (members, room page, leave, invite, subject) act on
         // currentAddress, taken here from the selected room tab.
         this.chatRoom = ChatManager.getInstance().getRoom(this.chatTab.selectedIndex);
         this.currentAddress = this.chatRoom.name;
      } else if(this.baseType.equals("ROSTER")) {
         // Chat room and service entries of the roster are handled by their own screens
         if(LoginController.getInstance().connected && this.rosterTab.getRowCount() > 0 && this.rosterTab.isGroupSelected()) {
            ((ListScreen)this.controller.getScreen("CHATROOMLIST")).handleMenuSelect(index);
            // Group and service menus belong to the list screens, which get the menu index
            // unchanged; nothing below runs for them.
            return;
         }

         if(LoginController.getInstance().connected && this.rosterTab.getRowCount() > 0 && this.rosterTab.isServiceSelected()) {
            ((ListScreen)this.controller.getScreen("SERVICES")).handleMenuSelect(index);
            return;
         }

         // Otherwise, with at least one roster row selected, the highlighted contact becomes
         // selectedContact for the contact entries below.
         if(LoginController.getInstance().connected && this.rosterTab.getRowCount() > 0 && this.rosterTab.getSelectedCount() > 0) {
            this.selectCurrentContact();
         }
      }

      // Sub-menu entries replace commands and redraw, so the menu stays open with the new entries.
      if(item.equals(this.controller.communicateLabel)) {
         this.commands = this.controller.contactMenuItems;
         this.controller.chatCanvas.refreshDisplay();
      } else if(item.equals(this.controller.contactInfoLabel)) {
         // The address is selectedContact on the roster and the selected chat tab elsewhere;
         // nickname, presence and status message are read from that contact.
         String address;
         if(this.baseType.equals("ROSTER")) {
            address = selectedContact;
            AccountManager.getInstance().findContact(address);
            AccountManager.getInstance().findContact(address);
         } else {
            ChatEntry tab = ChatManager.getInstance().getChatTab(this.chatTab.selectedIndex);
            address = tab.address;
         }

         String alias = AccountManager.getInstance().findContact(address).nickname;
         Contact contact = AccountManager.getInstance().findContact(address);
         String presence = contact.getStatus();
         String status = contact.statusMessage;
         this.controller.showContactInfoForm(address, alias, presence, status);
         this.updateDisplay(0);
      } else if(item.equals(this.controller.closeChatLabel)) {
         ChatEntry tab = ChatManager.getInstance().getChatTab(this.chatTab.selectedIndex);
         Contact contact = AccountManager.getInstance().findContact(tab.address);
         String address = contact.address;
         ChatManager.getInstance().closeTab(address);
         // After a close the selection moves one tab left, so with 3 tabs and index 2 closed it
         // becomes 1; at index 0 it stays, and the roster is shown once no tabs remain.
         if(this.chatTab.selectedIndex > 0) {
            --this.chatTab.selectedIndex;
         } else if(this.chatTab.getTabCount() == 0) {
            this.controller.showRoster();
         }

         this.updateDisplay(0);
         this.controller.chatCanvas.setTopRow(0);
      } else if(item.equals(this.controller.viewProfileLabel)) {
         String address;
         if(this.baseType.equals("ROSTER")) {
            address = selectedContact;
         } else {
            ChatEntry tab = ChatManager.getInstance().getChatTab(this.chatTab.selectedIndex);
            address = tab.address;
         }

         // Profiles are offered only for addresses containing '@' followed by the login domain;
         // others get an alert.
         if(address.indexOf("@" + LoginController.getInstance().domain) == -1) {
            this.updateDisplay(0);
            this.controller.pushCommand("ALERT", "", "No Profile for non-YehBA* Contact", "");
            return;
         }

         LoginController.getInstance().showProfile((String)null, address);
         this.updateDisplay(0);
      } else if(item.equals(this.controller.chatLabel)) {
         if(this.baseType.equals("ROSTER")) {
            this.openSelectedContact();
         } else {
            this.chatTab.goBack();
         }

         this.updateDisplay(0);
      } else if(item.equals(this.controller.smsLabel)) {
         // SMS is offered only when the WMA service-centre property is present; without it only an
         // alert appears.
         if(System.getProperty("wireless.messaging.sms.smsc") != null) {
            if(this.baseType.equals("ROSTER")) {
               // The number is the address text before the first '@'.
               this.phoneNumber = selectedContact.substring(0, selectedContact.indexOf("@"));
            } else {
               ChatEntry tab = ChatManager.getInstance().getChatTab(this.chatTab.selectedIndex);
               this.phoneNumber = tab.address.substring(0, tab.address.indexOf("@"));
            }

            this.controller.showSendSmsForm(this.phoneNumber, true);
            this.updateDisplay(0);
         } else {
            this.controller.pushCommand("ALERT", "", "Your phone doesn\'t support SMS sending", "");
         }
      } else if(item.equals(this.controller.txtPortalLabel)) {
         if(this.baseType.equals("ROSTER")) {
            this.phoneNumber = selectedContact.substring(0, selectedContact.indexOf("@"));
         } else {
            ChatEntry tab = ChatManager.getInstance().getChatTab(this.chatTab.selectedIndex);
            this.phoneNumber = tab.address.substring(0, tab.address.indexOf("@"));
         }

         // Same number extraction as SMS; false asks the form for the text portal instead of SMS.
         this.controller.showSendSmsForm(this.phoneNumber, false);
         this.updateDisplay(0);
      } else if(item.equals(this.controller.callLabel)) {
         if(this.baseType.equals("ROSTER")) {
            this.phoneNumber = selectedContact.substring(0, selectedContact.indexOf("@"));
         } else {
            ChatEntry tab = ChatManager.getInstance().getChatTab(this.chatTab.selectedIndex);
            this.phoneNumber = tab.address.substring(0, tab.address.indexOf("@"));
         }

         try {
            // Only numeric user names can be dialled
            Long.parseLong(this.phoneNumber);

            try {
               // For a user name of 12345 the request is tel:+12345; a name that is not a number
               // throws NumberFormatException earlier, caught below with the same alert.
               this.controller.midlet.platformRequest(new StringBuffer().append("tel:+").append(this.phoneNumber).toString());
            } catch (ConnectionNotFoundException e) {
               e.printStackTrace();
               this.controller.pushCommand("ALERT", "", "Can\'t place a call to this user", "");
            }

         } catch (NumberFormatException e) {
            e.printStackTrace();
            this.controller.pushCommand("ALERT", "", "Can\'t place a call to this user", "");
         }
      } else if(item.equals(this.controller.viewMembersLabel)) {
         this.controller.showMemberList();
         this.updateDisplay(0);
      } else if(item.equals(this.controller.viewRoomPageLabel)) {
         LoginController.getInstance().viewRoomPage(this.currentAddress);
         this.updateDisplay(0);
      } else if(item.equals(this.controller.leaveRoomLabel)) {
         // A wait message naming the room is shown before the leave request is made.
         this.controller.chatCanvas.showWait(new StringBuffer().append("Leaving  ").append(this.currentAddress).toString());
         LoginController.getInstance().leaveRoom(this.currentAddress);
      } else if(item.equals(this.controller.inviteLabel)) {
         this.controller.showInviteMucForm(this.chatRoom);
         this.updateDisplay(0);
      } else if(item.equals(this.controller.toggleFastChatLabel)) {
         // Flips the fast chat flag and reports the new state in an alert.
         LoginController.getInstance().fastChatMode = !LoginController.getInstance().fastChatMode;
         String message = "Fast Chat Mode Disabled";
         if(LoginController.getInstance().fastChatMode) {
            message = "Fast Chat Mode Enabled";
         }

         this.controller.pushCommand("ALERT", "", message, "");
      } else if(item.equals(this.controller.changeSubjectLabel)) {
         this.controller.showChangeSubjectForm(this.currentAddress);
      } else if(item.equals(this.controller.conversationsLabel)) {
         this.controller.showChat();
      } else if(item.equals(this.controller.chatRoomsLabel)) {
         this.controller.showChatRoom();
      } else if(item.equals(this.controller.loginLabel)) {
         // When connected this reconnects with stored credentials; with a stored user it asks
         // about logging in again; otherwise the first-time wizard starts.
         if(LoginController.getInstance().connected) {
            LoginController.getInstance().connectWithCredentials();
         } else if(LoginController.getInstance().user.length() > 0) {
            this.controller.pushCommand("DIALOG", "WIZ_ASK_RELOGIN", new StringBuffer().append("Login in now as ").append(LoginController.getInstance().user).append("?").toString(), "");
         } else {
            this.controller.pushCommand("DIALOG", "WIZ_ASK_FIRST_TIME", AppConstants.STEP1_TEXT, "");
         }
      } else if(item.equals(this.controller.connectionSettingsLabel)) {
         this.controller.showConnectionSettings();
         this.updateDisplay(0);
      } else if(item.equals(this.controller.settingsLabel)) {
         // Settings opens the connection sub-menu in place.
         this.commands = this.controller.connectionMenuItems;
         this.controller.chatCanvas.refreshDisplay();
      } else if(item.equals(this.controller.exitLabel)) {
         this.controller.pushCommand("DIALOG", "EXIT", "Do you really want to exit?", "");
      } else if(item.equals(this.controller.unreadLabel)) {
         // Rebuilds the unread sub-menu: only keys whose state is "unread" are kept, and the menu
         // shows display names while pendingNames keeps the address at the same index.
         this.pendingNames = null;
         this.pendingNames = new Vector();
         Enumeration keys = ChatManager.getInstance().unreadMap.keys();

         while(keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            String state;
            if((state = (String)ChatManager.getInstance().unreadMap.get(key)).equals("unread")) {
               this.pendingNames.addElement(key);
            }
         }

         int size = this.pendingNames.size();
         String[] names = new String[size];

         for(int i = 0; i < size; ++i) {
            String name = (String)this.pendingNames.elementAt(i);
            names[i] = AccountManager.getInstance().getDisplayName(name);
         }

         // Mode 1 sends a later pick of one of these names to openContactChat.
         this.menuMode = 1;
         this.commands = names;
         this.controller.chatCanvas.refreshDisplay();
      } else if(item.equals(this.controller.myStatusLabel)) {
         this.commands = this.controller.statusOptions;
         this.controller.chatCanvas.refreshDisplay();
      } else if(item.equals(this.controller.preferencesLabel)) {
         this.commands = this.controller.aliasMenuItems;
         this.controller.chatCanvas.refreshDisplay();
      } else if(item.equals(this.controller.addContactLabel)) {
         // One entry per extra account is followed by three fixed services; with one account the
         // array has 4 slots and the fixed entries sit at indexes 1, 2 and 3.
         Vector accounts = LoginController.getInstance().getAccountNames();
         int size = accounts.size();
         String[] items = new String[size + 3];
         if(size > 0) {
            for(int i = 0; i < size; ++i) {
               items[i] = new StringBuffer().append("Add ").append((String)accounts.elementAt(i)).append(" contact").toString();
            }
         }

         items[size] = "Add YehBA Contact";
         items[size + 1] = "Add Google Contact";
         items[size + 2] = "Add Jabber Contact";
         this.menuMode = 3;
         this.commands = items;
         this.controller.chatCanvas.refreshDisplay();
      } else if(item.equals(this.controller.servicesLabel)) {
         this.controller.chatCanvas.showWait("Loading service list");
         LoginController.getInstance().loadServices();
         this.controller.refreshRoster();
      } else if(item.equals(this.controller.manageContactLabel)) {
         this.commands = this.controller.contactInfoMenuItems;
         this.controller.chatCanvas.refreshDisplay();
      } else if(item.equals(this.controller.editContactLabel)) {
         String address;
         // Needs a non-empty selected contact; addresses containing "@msn." or "@yahoo." are
         // refused with an alert.
         if((address = selectedContact) != null && !address.equals("")) {
            String alias = AccountManager.getInstance().findContact(address).nickname;
            if(address.indexOf("@msn.") == -1 && address.indexOf("@yahoo.") == -1) {
               this.controller.showEditContactForm(address, alias);
            } else {
               this.controller.pushCommand("ALERT", "", "Can\'t edit non-YehBA* contact.", "");
            }

            this.updateDisplay(0);
         } else {
            this.controller.pushCommand("ALERT", "", "No contact selected", "");
         }
      } else if(item.equals(this.controller.deleteContactLabel)) {
         String address;
         // Uses the same address rule as editing; when the last row is removed, the selection
         // moves up one so it stays inside the shorter list.
         if((address = selectedContact).indexOf("@msn.") == -1 && address.indexOf("@yahoo.") == -1) {
            LoginController.getInstance().removeContact(address);
            if(this.rosterTab.selectedRow > 0 && this.rosterTab.selectedRow == this.rosterTab.itemCount - 1) {
               --this.rosterTab.selectedRow;
            }
         } else {
            this.controller.pushCommand("ALERT", "", "Cannot delete non-YehBA* contact.", "");
         }

         this.updateDisplay(0);
      } else if(item.equals(this.controller.setGroupLabel)) {
         this.controller.showGroupList();
         this.updateDisplay(0);
      } else if(item.equals(this.controller.chatRoomsLabel)) {
         this.controller.showChatRoomList();
         this.updateDisplay(0);
      } else if(item.equals(this.controller.groupsLabel)) {
         this.controller.showBroadcastContacts();
         this.updateDisplay(0);
      } else if(item.equals(this.controller.aboutLabel)) {
         this.controller.pushCommand("ALERT", "", new StringBuffer().append(AppConstants.APP_NAME).append(" \n ").append(AppConstants.WEBSITE_URL).append(" \n ").append(AppConstants.VERSION).toString(), "");
      } else if(item.equals(this.controller.logoutLabel)) {
         // With extra accounts a sub-menu lists one Logout entry per account and the main service
         // last; without any, a dialog asks directly, with a warning text when unread messages
         // exist.
         Vector accounts = LoginController.getInstance().getAccountNames();
         int size = accounts.size();
         String[] items = new String[size + 1];
         if(size > 0) {
            for(int i = 0; i < size; ++i) {
               String account = (String)accounts.elementAt(i);
               items[i] = new StringBuffer().append("Logout ").append(account).toString();
            }

            items[size] = "Logout YehBA*";
            this.menuMode = 2;
            this.commands = items;
            this.controller.chatCanvas.refreshDisplay();
         } else if(!ChatManager.getInstance().hasUnread()) {
            this.controller.pushCommand("DIALOG", "LOGOUT", "Do you really want to logout from YehBA*?", "");
         } else {
            this.controller.pushCommand("DIALOG", "LOGOUT", "You have unread messages, exit anyway", "");
         }
      } else if(item.equals(this.controller.settingsMenuLabel)) {
         this.commands = this.controller.settingsMenuItems;
         this.controller.chatCanvas.refreshDisplay();
      } else if(item.equals(this.controller.showHideOfflineLabel)) {
         this.toggleRosterOnline();
         this.updateDisplay(0);
      } else if(item.equals(this.controller.availableLabel)) {
         // Each preset maps to a presence code and message: Driving, Meeting and Movie use DND,
         // while Commuting, Eating and Coffee use AWAY.
         this.setPresence("AVAILABLE", "");
      } else if(item.equals(this.controller.chatStatusLabel)) {
         this.setPresence("CHAT", "");
      } else if(item.equals(this.controller.awayLabel)) {
         this.setPresence("AWAY", "");
      } else if(item.equals(this.controller.invisibleLabel)) {
         this.setPresence("INVISIBLE", "");
      } else if(item.equals(this.controller.doNotDisturbLabel)) {
         this.setPresence("DND", "");
      } else if(item.equals(this.controller.drivingLabel)) {
         this.setPresence("DND", "Driving");
      } else if(item.equals(this.controller.commutingLabel)) {
         this.setPresence("AWAY", "Commuting");
      } else if(item.equals(this.controller.eatingLabel)) {
         this.setPresence("AWAY", "Eating");
      } else if(item.equals(this.controller.coffeeLabel)) {
         this.setPresence("AWAY", "Coffee");
      } else if(item.equals(this.controller.meetingLabel)) {
         this.setPresence("DND", "Meeting");
      } else if(item.equals(this.controller.movieLabel)) {
         this.setPresence("DND", "Movie");
      } else if(item.equals(this.controller.customStatusLabel)) {
         this.controller.showCustomStatusForm();
         this.updateDisplay(0);
      } else if(item.equals(this.controller.inviteFriendLabel)) {
         this.controller.showInviteForm();
         this.updateDisplay(0);
      } else if(item.equals(this.controller.changeAliasLabel)) {
         this.controller.showChangeAliasForm(LoginController.getInstance().alias);
         this.updateDisplay(0);
      } else if(item.equals(this.controller.displayInputLabel)) {
         // The canvas is cleared before the display and sound settings forms are shown.
         this.controller.chatCanvas.clearCanvas();
         this.controller.showDisplaySettings();
         this.updateDisplay(0);
      } else if(item.equals(this.controller.alertSoundLabel)) {
         this.controller.chatCanvas.clearCanvas();
         this.controller.showSoundSettings();
         this.updateDisplay(0);
      } else if(item.equals(this.controller.minimizeLabel)) {
         this.controller.minimizeApp();
      } else if(item.equals(this.controller.restoreDefaultLabel)) {
         this.controller.pushCommand("DIALOG", "RESTOREDEFAULT", "Stored settings including your username and password will be removed. You will be disconnected after the settings are restored, just try to login again.", "");
      } else if(item.equals(this.controller.changePasswordLabel)) {
         this.controller.showChangePasswordForm();
         this.updateDisplay(0);
      } else if(item.equals(this.controller.selectImListLabel)) {
         this.controller.showOtherImList();
         this.updateDisplay(0);
      } else if(item.equals(this.controller.contactsLabel)) {
         this.controller.showBroadcastMessage();
         this.updateDisplay(0);
      } else if(item.equals(this.controller.sharePhotoLabel)) {
         this.commands = this.controller.imageSourceOptions;
         this.controller.chatCanvas.refreshDisplay();
      } else if(item.equals(this.controller.existingLabel)) {
         // Memory is released first; the FileConnection version property shows whether stored
         // files can be read, and earlier photo bytes are dropped before the uploader thread
         // starts.
         BackgroundWorker.getInstance().releaseMemory();
         boolean hasFileAccess = System.getProperty("microedition.io.file.FileConnection.version") != null;
         if(!hasFileAccess) {
            this.controller.pushCommand("ALERT", "", "Your phone can\'t access existing photos", "");
            return;
         }

         if(this.controller.sharedPhotoBytes != null) {
            this.controller.sharedPhotoBytes = null;
         }

         if(!this.baseType.equals("ROSTER")) {
            ChatManager.getInstance().getChatTab(this.chatTab.selectedIndex);
         }

         new ImageUploader(true, 1).start();
      } else if(item.equals(this.controller.newImageLabel)) {
         BackgroundWorker.getInstance().releaseMemory();
         // Camera use needs the MMAPI snapshot encodings property.
         boolean hasCamera = System.getProperty("video.snapshot.encodings") != null;
         if(!hasCamera) {
            this.controller.pushCommand("ALERT", "", "Your phone can\'t access the camera", "");
            return;
         }

         if(this.controller.sharedPhotoBytes != null) {
            this.controller.sharedPhotoBytes = null;
         }

         String address;
         if(this.baseType.equals("ROSTER")) {
            address = selectedContact;
         } else {
            ChatEntry tab = ChatManager.getInstance().getChatTab(this.chatTab.selectedIndex);
            address = tab.address;
         }

         // Nokia and Sony phones must report camera support explicitly
         if(this.controller.platformName.startsWith("Nokia") || this.controller.platformName.startsWith("Sony")) {
            // Only the exact string "true" counts as camera support here.
            if("true".equals(System.getProperty("supports.video.capture"))) {
               // The photo screen is shown with no bytes first, and the viewfinder then replaces
               // it on the display.
               this.controller.showCapturedPhoto(address, (byte[])null);
               this.startVideoCapture("capture://image");
            } else {
               this.controller.pushCommand("ALERT", "", "Your phone can\'t access the camera", "");
            }
         } else {
            this.controller.showCapturedPhoto(address, (byte[])null);
            this.startVideoCapture("capture://image");
         }
      } else if(item.equals("Retake SnapShot")) {
         this.startVideoCapture("capture://image");
      } else if(item.equals("Send")) {
         // Sends to the shared selectedContact with an extension built from imageFormat, such as
         // ".jpeg"; a successful snapshot has already closed the player, so only the references
         // are dropped here.
         YBMidlet.sendImagetoSender(selectedContact, new StringBuffer().append(".").append(this.imageFormat).toString());
         if(this.player != null) {
            this.player = null;
            this.videoControl = null;
         }
      } else if(item.equals(AppController.consumedBytesLabel)) {
         // Resets the consumed data counter.
         LoginController.getInstance().clearConsumedBytes();
      } else {
         // Generated sub-menus: unread chats, logout accounts, add-contact services
         if(this.menuMode == 1) {
            // The index picks the address from pendingNames, matching the order the names were
            // shown.
            this.openContactChat(index);
         } else if(this.menuMode == 2) {
            this.showLogoutMenu(index);
         } else if(this.menuMode == 3) {
            this.addContact(item);
         }

         // Reset after any unmatched entry, so further unmatched text does nothing until another
         // sub-menu is built.
         this.menuMode = 0;
      }

   }

   /**
    * Updates the status frame, the presence sent through LoginController and the controller's
    * static copy, then closes the menu.
    */
   private void setPresence(String status, String message) {
      this.controller.setStatusFrame(status, "");
      LoginController.getInstance().setPresence(status, message);
      AppController.setPresence(status, message);
      this.updateDisplay(0);
   }

   public final void refresh() {
   }

   /**
    * The left soft key opens the options menu for the current selection.
    */
   public final void onConfirm() {
      this.refreshMenu();
      this.controller.chatCanvas.openOptions();
   }

   /**
    * The right soft key resets any photo state and leaves for the roster.
    */
   public final void onBack() {
      this.resetCapture();
   }

   /**
    * Only the smiley resources are released; the panels and the input box are kept.
    */
   public final void dispose() {
      this.clearSmileys();
   }

   /**
    * Paints the current type into the "normal" buffer and flushes it once done.
    */
   private void drawScreen() {
      Graphics graphics;
      (graphics = NavigationManager.getInstance().getGraphics("normal", this.width, this.height)).setColor(AppConstants.colorWhite);
      // The whole area is cleared to white before every paint.
      graphics.fillRect(0, 0, this.width, this.height);
      if(this.baseType.equals("CAPTUREPHOTO")) {
         String text = "No Picture";
         graphics.setColor(AppConstants.colorBlack);
         // The text is centred horizontally with its top at mid-height; a photo, when present, is
         // drawn over it.
         graphics.drawString(text, (this.width - graphics.getFont().stringWidth(text)) / 2, this.height / 2, Graphics.LEFT | Graphics.TOP);
         if(this.controller.sharedPhotoBytes != null) {
            long totalMemory;
            Image image;
            // Draw a scaled-down copy when memory use is at 75% or more
            if(((totalMemory = Runtime.getRuntime().totalMemory()) - Runtime.getRuntime().freeMemory()) * 100L / totalMemory >= 75L) {
               // The used share is (total - free) * 100 / total; with 2000 KB total and 400 KB
               // free it is 80, so the photo is decoded at half the canvas size instead of full
               // size.
               image = YBMidlet.resize(this.controller.sharedPhotoBytes, this.controller.chatCanvas.getWidth() / 2, this.controller.chatCanvas.getHeight() / 2);
            } else {
               image = Image.createImage(this.controller.sharedPhotoBytes, 0, this.controller.sharedPhotoBytes.length);
            }

            graphics.drawImage(image, (this.width - image.getWidth()) / 2, (this.height - image.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
         }
      } else {
         this.paintTabs(graphics, 0);
      }

      NavigationManager.getInstance().flushGraphics("normal");
   }

   /**
    * Creates the panel on its first paint with the screen size, then sets its type and top offset
    * on each paint.
    */
   private void paintTabs(Graphics graphics, int top) {
      String emptyText = "";
      if(this.baseType.equals("CHAT")) {
         if(this.chatTab == null) {
            this.chatTab = new ChatPanel(0, top, this.width, this.height, this.font, this, "CHATTAB");
         }

         this.chatTab.tabType = "CHATTAB";
         this.chatTab.topOffset = top;
         // Rows are painted first and the header after, so the header lies over any row drawn
         // under it.
         this.chatTab.paintRows(graphics);
         this.chatTab.paintHeader(graphics);
         if(this.chatTab.getTabCount() == 0) {
            graphics.setColor(AppConstants.colorBlack);
            emptyText = "No conversations yet.";
         }
      } else if(this.baseType.equals("CHATROOM")) {
         if(this.chatTab == null) {
            this.chatTab = new ChatPanel(0, top, this.width, this.height, this.font, this, "CHATROOMTAB");
         }

         this.chatTab.tabType = "CHATROOMTAB";
         this.chatTab.topOffset = top;
         this.chatTab.paintRows(graphics);
         this.chatTab.paintHeader(graphics);
         if(this.chatTab.getTabCount() == 0) {
            graphics.setColor(AppConstants.colorBlack);
            emptyText = "No chatrooms joined.";
         }
      } else if(this.baseType.equals("ROSTER")) {
         if(this.rosterTab == null) {
            this.rosterTab = new RosterTab(0, top, this.width, this.height, this.font, this);
         }

         this.rosterTab.topOffset = top;
         this.rosterTab.paintRows(graphics);
         // An empty roster shows a login hint when not connected, otherwise a no-contacts message.
         if(this.rosterTab.getRowCount() == 0) {
            graphics.setColor(AppConstants.colorBlack);
            emptyText = "No Contacts Available Yet";
            if(!LoginController.getInstance().connected) {
               emptyText = "You are not yet logged in.";
            }
         }
      }

      graphics.setFont(BaseCanvas.font);
      // The chosen empty-panel message is drawn centred at mid-height.
      graphics.drawString(emptyText, this.width / 2, this.height / 2, Graphics.HCENTER | Graphics.TOP);
   }

   /**
    * Sets the canvas state; every caller passes 0, which closes the options menu.
    */
   private void updateDisplay(int index) {
      this.controller.chatCanvas.setState(index);
   }

   /**
    * Shows the message box again, keeping its text.
    */
   public final void refreshInput() {
      this.controller.showDisplayable(this.inputBox);
   }

   private void insertText(String text) {
      this.inputBox.insert(text, this.inputBox.getWidth() + 1);
      this.refreshInput();
   }

   /**
    * Address of the conversation tab at the chat panel's selected index.
    */
   private String getCurrentAddress() {
      ChatEntry tab = ChatManager.getInstance().getChatTab(this.chatTab.selectedIndex);
      return tab.address;
   }

   /**
    * Moves the room selection one tab left; at index 0 with no tabs left, the room list is shown.
    */
   public final void moveSelectionUp() {
      if(this.chatTab.selectedIndex > 0) {
         --this.chatTab.selectedIndex;
      } else if(this.chatTab.getTabCount() == 0) {
         this.controller.showChatRoomList();
      }

   }

   /**
    * Opens the chat for the unread entry picked from the mode-1 sub-menu.
    */
   private void openContactChat(int index) {
      String address = (String)this.pendingNames.elementAt(index);
      this.openChatWith(address);
   }

   private void showLogoutMenu(int index) {
      Vector accounts;
      // The entry after the account list logs out of the main service
      if(index == (accounts = LoginController.getInstance().getAccountNames()).size()) {
         // With accounts [A, B], index 2 is the main logout, while index 1 logs out B and passes
         // its name as the dialog's last argument.
         this.controller.pushCommand("DIALOG", "LOGOUT", "Do you really want to logout from YehBA*?", "");
      } else {
         String account = (String)accounts.elementAt(index);
         this.controller.pushCommand("DIALOG", "LOGOUT", new StringBuffer().append("Do you really want to logout from ").append(account).append("?").toString(), account);
      }

   }

   /**
    * The service starts as "Yehba", so "Add YehBA Contact", which contains none of the keywords,
    * keeps it; YAHOO and MSN are taken from the account list entry equal to that word, and Google
    * and Jabber are fixed names.
    */
   private void addContact(String label) {
      Vector accounts = LoginController.getInstance().getAccountNames();
      accounts.size();
      String service = "Yehba";
      if(label.indexOf("YAHOO") != -1) {
         service = (String)accounts.elementAt(accounts.indexOf("YAHOO"));
      } else if(label.indexOf("MSN") != -1) {
         service = (String)accounts.elementAt(accounts.indexOf("MSN"));
      } else if(label.indexOf("Google") != -1) {
         service = "Google";
      } else if(label.indexOf("Jabber") != -1) {
         service = "Jabber";
      }

      this.controller.showAddContactForm("", "", service);
   }

   /**
    * Opens a chat with the contact at the selected row of the current roster group; nothing
    * happens before the roster panel exists or when the group is null.
    */
   public final void openSelectedContact() {
      if(this.rosterTab != null) {
         ContactGroup group;
         if((group = AccountManager.getInstance().getGroup(this.rosterTab.groupIndex)) != null) {
            Contact contact = (Contact)group.contacts.elementAt(this.rosterTab.selectedRow);
            this.openChatWith(contact.address);
         }
      }

   }

   /**
    * Switches to the chat screen and selects the contact's tab; an unread mark for the address is
    * then cleared.
    */
   private void openChatWith(String address) {
      ChatEntry tab = ChatManager.getInstance().openChat(address, "");
      int tabIndex = ChatManager.getInstance().indexOfChat(tab);
      this.controller.showChat();
      Screen screen;
      if((screen = this.controller.getScreen("CHAT")) != null) {
         ((ChatScreen)screen).chatTab.selectedIndex = tabIndex;
      }

      if(ChatManager.getInstance().hasUnread(address)) {
         ChatManager.getInstance().clearUnread(address);
      }

   }

   /**
    * Copies the highlighted roster contact's address into the shared selectedContact.
    */
   private void selectCurrentContact() {
      if(this.rosterTab.getRowCount() > 0) {
         ContactGroup group = AccountManager.getInstance().getGroup(this.rosterTab.groupIndex);
         Contact contact = (Contact)group.contacts.elementAt(this.rosterTab.selectedRow);
         selectedContact = contact.address;
      }

   }

   /**
    * Static access to the contact last selected on the roster.
    */
   public static String getSelectedContact() {
      return selectedContact;
   }

   /**
    * Flips whether the roster shows only online contacts.
    */
   public final void toggleRosterOnline() {
      boolean showOnlyOnline = this.rosterTab.showOnlyOnline;
      this.rosterTab.setShowOnly(!showOnlyOnline);
   }

   /**
    * Opens the camera at the given locator and shows a viewfinder canvas whose Back and Capture
    * commands come back to commandAction.
    */
   public final void startVideoCapture(String locator) {
      // Closes the options menu before the camera takes over.
      this.updateDisplay(0);

      try {
         this.player = Manager.createPlayer(locator);
         this.player.realize();
         this.videoControl = (VideoControl)this.player.getControl("VideoControl");
         Canvas viewfinder;
         (viewfinder = new Canvas() {
            // Paint draws nothing, since the video control renders the preview onto this canvas.
            public final void paint(Graphics graphics) {
               graphics.setColor(AppConstants.colorBlack);
            }
         }).addCommand(this.backCommand);
         viewfinder.addCommand(this.captureCommand);
         // Viewfinder commands reach the branch of commandAction for displayables other than the
         // List.
         viewfinder.setCommandListener(this);
         // USE_DIRECT_VIDEO: the player draws the preview straight onto this canvas.
         this.videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, viewfinder);

         try {
            // The preview is sized to the main canvas; a MediaException from either call is
            // ignored, leaving the default size.
            this.videoControl.setDisplayLocation(0, 0);
            this.videoControl.setDisplaySize(this.controller.chatCanvas.getWidth(), this.controller.chatCanvas.getHeight());
         } catch (MediaException e) {
            ;
         }

         this.videoControl.setVisible(true);
         this.player.start();
         viewfinder.setFullScreenMode(false);
         this.controller.showDisplayable(viewfinder);
      } catch (IOException e) {
         e.printStackTrace();
      } catch (MediaException e) {
         if(this.player != null) {
            this.player.close();
            this.player = null;
         }

         if(this.videoControl != null) {
            this.videoControl = null;
         }

         // Fall back to the video capture locator, once
         if(!locator.equals("capture://video")) {
            this.startVideoCapture("capture://video");
         }
      } catch (IllegalStateException e) {
         e.printStackTrace();
      }

   }

   /**
    * Runs the capture on a new thread so getSnapshot, which may block, does not hold the thread
    * that delivered the command; 120 is the height and 160 the width.
    */
   private void takeSnapshot() {
      Thread worker;
      (worker = new Thread() {
         public final void run() {
            ChatScreen.this.captureSnapshot(120, 160, "jpeg");
         }
      }).start();
   }

   /**
    * Falls back in steps: JPEG at the requested size, then JPEG at the camera's source size if
    * that returns null, then the device's default encoding ("png" path) after a MediaException or
    * OutOfMemoryError; a failure on that last step ends the capture. imageFormat records the
    * encoding of the kept bytes, so "Send" can build the file extension from it.
    */
   public final void captureSnapshot(int snapshotHeight, int snapshotWidth, String encoding) {
      try {
         byte[] snapshot;
         if(encoding.equals("png")) {
            snapshot = this.videoControl.getSnapshot((String)null);
            this.imageFormat = encoding;
         } else {
            // With the first request this builds "encoding=jpeg&height=120&width=160".
            snapshot = this.videoControl.getSnapshot(new StringBuffer().append("encoding=").append(encoding).append("&height=").append(snapshotHeight).append("&width=").append(snapshotWidth).toString());
            if(encoding.equals("jpeg")) {
               this.imageFormat = encoding;
            }
         }

         System.gc();
         if(snapshot == null) {
            // A null result retries JPEG at the camera's source size.
            this.captureSnapshot(this.videoControl.getSourceHeight(), this.videoControl.getSourceWidth(), "jpeg");
         } else {
            // The player is stopped and closed before the bytes are stored; Retake builds a new
            // one through startVideoCapture.
            this.player.stop();
            this.player.close();
            this.controller.sharedPhotoBytes = snapshot;
            // Mode 3 also scales the photo to a square of three cell sizes and puts it on the
            // browser page.
            if(this.captureMode == 3) {
               BrowserPage page = this.controller.getBrowserPage();
               if(this.controller.sharedPhotoBytes != null) {
                  this.preview = YBMidlet.resize(snapshot, this.cellSize * 3, this.cellSize * 3);
                  page.setPageImage(this.preview);
               }
            }

            // Redraw so drawScreen shows the stored photo.
            this.controller.refreshCanvas();
         }
      } catch (MediaException e) {
         e.printStackTrace();
         // The png step is the last one; a failure there is only printed.
         if(!encoding.equals("png")) {
            this.captureSnapshot(this.videoControl.getSourceHeight(), this.videoControl.getSourceWidth(), "png");
         }
      } catch (OutOfMemoryError e) {
         e.printStackTrace();
         System.gc();
         // Memory is released before the lighter png attempt.
         BackgroundWorker.getInstance().releaseMemory();
         if(!encoding.equals("png")) {
            this.captureSnapshot(this.videoControl.getSourceHeight(), this.videoControl.getSourceWidth(), "png");
         }
      }

   }

   /**
    * Drops the smiley images and empties the list, so a chat screen rebuilds them in
    * buildSmileyList.
    */
   private void clearSmileys() {
      if(this.smileyImages != null) {
         this.smileyImages = null;
      }

      if(this.smileyList != null) {
         this.smileyList.deleteAll();
         this.smileyList = null;
      }

   }

   /**
    * Builds the 26 smiley images once and the list that shows them, then attaches Back and this
    * listener.
    */
   private List buildSmileyList() {
      if(this.smileyImages == null) {
         this.smileyImages = new Image[26];

         // The smileys are 12x12 cells stacked in one image
         for(int i = 0; i < 26; ++i) {
            // Smiley i is cut from y = 12 * i, so the fourth sits at y 36; transform 0 copies the
            // cell unrotated.
            this.smileyImages[i] = Image.createImage(this.controller.getImage("smileys"), 0, i * 12, 12, 12, 0);
         }
      }

      if(this.smileyList == null) {
         // Type 3 is IMPLICIT, so picking an entry fires SELECT_COMMAND; MIDP requires smileyNames
         // to hold exactly as many entries as the 26 images.
         this.smileyList = new List("Smiley List", 3, this.controller.smileyNames, this.smileyImages);
      }

      // Back returns to the chat or room view through commandAction.
      this.smileyList.addCommand(new Command("Back", "Back", Command.BACK, 1));
      this.smileyList.setCommandListener(this);
      return this.smileyList;
   }
}
