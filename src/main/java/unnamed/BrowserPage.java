/*
 * Parses a server-sent XML page and shows it as a scrollable form drawn into a shared offscreen
 * buffer, then turns key presses into cursor moves, edits and page requests. loadPage runs the
 * source through parseNextTag and nextElement into processElement. processElement holds inline
 * text segments until a block element arrives, then draws that text into the growing pageImage.
 * Controls become two-frame sprites in items, and contentHeight tracks the next free y. paintPage
 * draws pageImage, then the item sprites, then the cursor, which is painted only in browser mode.
 * In browser mode (offlineMode) the keys move a free cursor sprite; in form mode up and down step
 * the cursor while left and right adjust ratings. activateCurrentCheck uses sprite collision to
 * set selectedIndex and switch the hit item to its highlighted frame, and onSelect, onConfirm and
 * navigate act on that selection.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

import org.d3s.ybjava.midlet.YBMidlet;

/**
 * Serves as the view for browser pages.
 * 
 * The page is composed of sprites rendered on offscreen images; plain text is
 * drawn once into a combined page image that is painted on every repaint.
 */
public final class BrowserPage implements Screen, CommandListener {

    /** Unused title text */
    public String title;
    /** Border thickness around the screen */
    public int padding2 = 3;
    /** Insets Used */
    public int padding = 4;
    /** Vertical gap between lines */
    public int lineGap = 2;
    /** Width of the scroll indicator bar on the right edge */
    public int scrollBarWidth = 6;
    /** Index of the currently focused item */
    public int selectedIndex = 0;
    /** Y position where content starts (below title bar) */
    public int contentTop = padding2 + BaseCanvas.titleFont.getHeight();
    /** Y position where the next item is laid out */
    public int contentHeight;
    /** X position where the next inline content is laid out */
    public int lineX;
    /** Item counter used when scrolling with the up and down keys */
    public int scrollIndex = 0;
    /** Computed text height to standardize line spacing and scrolling */
    public int lineHeight = BaseCanvas.bodyFont.getHeight() + lineGap * 2;
    /** Menu labels */
    public String[] labels;
    /** Height of set screen dimensions in pixels */
    public int viewHeight;
    /** Width of set screen dimensions in pixels */
    public int viewWidth;
    /** All interactive elements and content blocks added to this form */
    public Vector items;
    /**
     * Application controller taken from AppController.getInstance() in the constructor; it
     * supplies the canvas size, images, screen table, dialogs and page requests.
     */
    public AppController host;
    /** The cursor item */
    public TextStyle cursor;
    /**
     * Scratch slot shared by the render and layout methods: each one fills it, copies it into an
     * item's icon and usually nulls it again, so its value between calls carries no meaning.
     */
    public Sprite activeSprite = null;
    /** Background color of the page */
    public int background = 0x00FFFFFF;
    /**
     * Editor for the focused TextItem. onSelect creates it on the first edit and reuses it while
     * it is non-null; commandAction nulls it after OK or Back, so the next edit builds a fresh
     * one.
     */
    public TextBox textBox;
    /**
     * Placeholder list until onSelect replaces it with the focused ChoiceItem's own list;
     * commandAction reads the picked index from whichever list is stored here.
     */
    public List listView;
    /** Size of a check box square */
    public int checkSize = 10;
    /** Whether the canvas background is painted behind the page */
    public boolean showChrome = true;
    /** Text shown in the title bar */
    public String header = "";
    /**
     * Page address returned by getLeftLabel. It starts as an empty string.
     */
    public String url;
    /**
     * Label for the right soft key; null means getRightLabel answers "Back", and loadPage sets it
     * to "Exit".
     */
    public String backLabel;
    /**
     * True in browser mode (free cursor, link hit testing, cursor painted) and false in form mode
     * (cursor steps of two lines, left and right change ratings, onConfirm validates and submits);
     * set by the constructor and by loadPage.
     */
    private boolean offlineMode = false;

    /**
     * Creates a new browser page.
     *
     * @param clearbg {@code true} to start in browser mode with a fresh table
     *            of hidden form fields
     */
    public BrowserPage(boolean clearbg) {
        // Layout starts just below the title bar; every add method then moves contentHeight down
        // by the height of what it places.
        this.contentHeight = this.contentTop;
        host = AppController.getInstance();
        // The view size is read once from the canvas here and changes afterwards only through
        // setWidth and setHeight.
        viewHeight = host.chatCanvas.getHeight();
        viewWidth = host.chatCanvas.getWidth();
        //small screens
          if (viewWidth<=128){
        	  padding =2;
        	  padding2 = 2;
          }
        listView = new List("test", Choice.IMPLICIT);
        // clearbg selects the mode: true starts browser mode with a new hidden-field table, false
        // starts form mode with no table.
        if (clearbg==true){
        	if (formFields!=null){
        		formFields.clear();
        		formFields = null;
        	}
        	formFields = new Hashtable();
        	offlineMode = true;
        }
        else{
        	if (formFields!=null){
        		formFields.clear();
        		formFields = null;
        	}
        	offlineMode = false;
        
        }
        // Items are kept in layout order (top to bottom); paintItems stops at the first item below
        // the view and relies on this order.
        items = new Vector();
       
        // build positions the cursor from viewWidth, lineHeight, padding and contentTop, so it
        // must run after those are final.
        this.build(clearbg);
        this.url = "";
    }

    /**
     * Creates the cursor item: its icon is a sprite cut into 10x10 frames from the "msgChat" image
     * and shown at frame 2, the plain-cursor frame that updateCursor switches with frame 3.
     */
    private void build(boolean offlinemode) {
    	this.cursor = new TextStyle(false);
        this.activeSprite = null;
        activeSprite = new Sprite(host.getImage("msgChat"), 10, 10);
        activeSprite.setFrame(2);
        cursor.icon = activeSprite;
        // Browser mode starts the cursor in the middle of the screen two lines down; form mode
        // starts it at the top-left corner of the content area.
        if (offlinemode){
        	cursor.icon.setPosition(viewWidth/2, lineHeight*2);
        }
        else
        	cursor.icon.setPosition(padding, contentTop);
        // The 3x3 collision rectangle at the sprite's top-left corner makes activateCurrentCheck
        // test a point-sized spot, so only the item under the cursor's corner is hit.
        cursor.icon.defineCollisionRectangle(0, 0, 3, 3);
        //cleanup
        activeSprite = null;
    }

    /**
     * Sets the current width of the canvas.
     *
     * @param width the new width
     */
    public final void setWidth(int width) {
        this.viewWidth = width;
    }

    /**
     * Sets the current height of the canvas.
     *
     * @param height the new height
     */
    public final void setHeight(int height) {
        this.viewHeight = height;
    }

    /**
     * Intentionally empty.
     *
     * @param f the font to set
     */
    public final void setFont(Font f) {
    }

    public final String[] getItems() {
    	return this.labels;
    }

    /**
     * Pages have no options menu.
     */
    public final void onItemSelected(int index) {
    }
    
    /**
     * Gets the current page url.
     *
     * @return the current page url
     */
    public final String getLeftLabel() {
        return url;
    }

    /**
     * Gets the label of the back command.
     *
     * @return the back label, or "Back" when none is set
     */
    public final String getRightLabel() {
        return this.backLabel == null ? "Back" : this.backLabel;
    }

    /**
     * Repaints this screen.
     */
    public final void layout() {
        this.paintPage();
    }

    /**
     * Moves the cursor left in browser mode, otherwise decreases the focused
     * rating item.
     */
    public final void onLeft() {    	    		
    	if (offlineMode){
    		moveLeft(false);
            updateCursor();
    	}
    	else{
	    	// In form mode only an item under the cursor can react. Scale 5 marks a rating, whose
	    	// caption holds its number; the value drops by one down to 0. For example, caption "3"
	    	// becomes "2" and the sprite is redrawn with two filled bars.
	    	if (activateCurrentCheck()) {
	            TextStyle text = (TextStyle) this.items
	                    .elementAt(this.selectedIndex);
	            if (text.scale==5){
	            	// parseInt throws on a non-numeric caption; addHeading always stores a number,
	            	// and onLeft and onRight keep it within 0 to 10.
	            	int val = Integer.parseInt(text.getCaption());
	            	if (val>0){
	            		val-=1;
	            		text.caption = val + ""; 
	            		// refreshItem builds a new sprite at the old position; a new Sprite starts
	            		// on frame 0, so the item shows unhighlighted until the next collision
	            		// check.
	            		refreshItem(text);
	            	}
	            }
	    	}
    	}
    }

    /**
     * Moves the cursor right in browser mode, otherwise increases the focused
     * rating item.
     */
    public final void onRight() {
    	if (offlineMode){
    		moveRight(false);
            updateCursor();
    	}
    	else{
	    	if (activateCurrentCheck()) {
	            TextStyle text = (TextStyle) this.items
	                    .elementAt(this.selectedIndex);
	            if (text.scale==5){
	            	int val = Integer.parseInt(text.getCaption());
	            	// Same as onLeft but upward, capped at 10: "9" becomes "10", and "10" stays
	            	// unchanged.
	            	if (val<10){
	            		val+=1;
	            		text.caption = val + ""; 
	            		refreshItem(text);
	            	}
	            }
	    	}
        }
    }

    /**
     * Moves the cursor upward or scrolls the page content up.
     */
    public final void onUp() {
        // Browser mode moves the cursor in half-line steps and then updates the cursor frame and
        // link highlight.
        if (offlineMode) {
            scrollCursorUp(false);
            updateCursor();
            return;
        }
        // In form mode scrollIndex counts the steps taken rather than item positions; it stops at
        // 0 going up and at items.size() - 1 going down.
        if (scrollIndex > 0) {
            scrollCursorUp(true);
            scrollIndex--;
        }
    }

    /**
     * Moves the cursor downward or scrolls the page content down.
     */
    public final void onDown() {
        if (offlineMode) {
            scrollCursorDown(false);
            updateCursor();
            return;
        }
        // Incremented before the move, so scrollIndex always ends between 0 and the last item
        // index.
        if (scrollIndex < items.size() - 1) {
            scrollIndex++;
            scrollCursorDown(true);
        }
    }

    private void scrollCursorUp(boolean select) {
        // Step size is half a line in browser mode and two lines in form mode; with lineHeight 16
        // that is 8 or 32 pixels.
        int step = 0;
        if (offlineMode){
        	step  = lineHeight/2;
        }
        else
        	step  = 2 * lineHeight;
       // The cursor moves while it is below contentTop and can end up to step - 1 pixels above it.
       // Once it is there, the content scrolls back down instead, while scrollY is between 0 and
       // contentTop. scrollY is 0 or negative after downward scrolling, so scrolling stops when it
       // returns to 0.
       if (cursor.icon.getY() > contentTop) {
            cursor.icon.move(0, -step);
        } else if (this.scrollY != 0 && this.scrollY < contentTop) {
            scrollBy(0, step);
        }
       // With select set, the collision check runs again, so the highlighted item and
       // selectedIndex follow the cursor.
       if (select)
    	this.activateCurrentCheck();    	
    }

    private void scrollCursorDown(boolean select) {
        int step = 0;
        int stepCheck = 0;
        // stepCheck is the look-ahead for the bottom edge. Form mode uses three lines so that a
        // two-line item under the cursor stays fully on screen; browser mode looks ahead only by
        // its half-line step.
        if (offlineMode){
	        step = lineHeight/2;
	        stepCheck = lineHeight/2;
        }else{
	        step = 2 * lineHeight;
	        stepCheck = 3 * lineHeight;
        }
        //move the cursor while it stays above the bottom edge
        if ((cursor.icon.getY() + stepCheck) < viewHeight) {
            // The cursor itself moves while it stays clear of the bottom. Otherwise the content
            // scrolls up, as long as its bottom (scrollY + contentHeight) is below viewHeight -
            // contentTop. Example: contentHeight 400, viewHeight 320, contentTop 19 gives 400 +
            // scrollY > 301, so 8-pixel steps continue until scrollY reaches -104.
            cursor.icon.move(0, step);
        }
        //else scroll the content while there is more below
        else if (this.scrollY + this.contentHeight > viewHeight - contentTop) {
            scrollBy(0, -(step));
        }
        if (select)
        this.activateCurrentCheck();
    }

    private void moveLeft(boolean select) {
    	//check if cursor is not at the left edge
        if ((cursor.icon.getX()) > padding) {
            // Horizontal steps are a full lineHeight wide; the guard only checks that x is still
            // right of padding, so the cursor can stop up to lineHeight - 1 pixels left of it.
            cursor.icon.move(-lineHeight, 0);
            if (select)
            	this.activateCurrentCheck();
        }
    }

    private void moveRight(boolean select) {
    	//check if cursor is not at the right edge
        if (cursor.icon.getX() < (viewWidth-cursor.icon.getWidth()-padding*2)) {
            // The right limit leaves room for the cursor's own width and twice the padding.
            cursor.icon.move(lineHeight, 0);
            if (select)
            	this.activateCurrentCheck();
        }
    }

    /**
     * Activates the item under the cursor, or follows the link under it.
     */
    public final void onSelect() {
    	// The whole handler is wrapped so that any runtime failure (a bad number, a wrong cast, a
    	// null) is printed and the key press ends without further effect.
    	try{
        // Subclasses are tested before the scale checks because ChoiceItem, TextItem, CheckItem
        // and ImageItem are also TextStyle objects with a scale field. After that, a plain item's
        // scale picks the action: 2 button, 1 link text, 3 input placeholder, 4 image upload.
        if (activateCurrentCheck()) {
            TextStyle text = (TextStyle) this.items
                    .elementAt(this.selectedIndex);
            if (text instanceof ChoiceItem) {
                ChoiceItem cItem = (ChoiceItem) text;
                // The focused item's own list replaces listView so commandAction reads the right
                // selection. The list is shown only when the item is expanded; the listener is
                // attached either way.
                listView = cItem.choiceList;
                listView.setCommandListener(this);
                if (cItem.expanded) {
                    host.showDisplayable(listView);
                }
            } else if (text instanceof TextItem) {
                TextItem tItem = (TextItem) text;
                if (tItem.editable) {
                    // The first edit builds the box with OK and Back commands. An existing box is
                    // reused, and its title, text, size and constraints are updated for the new
                    // field.
                    if (textBox == null) {
                        textBox = new TextBox(tItem.title, tItem.getCaption(),
                                tItem.maxSize, tItem.constraints);
                        textBox.addCommand(new Command("Ok", "Ok", Command.OK,
                                1));
                        textBox.addCommand(new Command("Back", "Back",
                                Command.BACK, 1));
                        textBox.setCommandListener(this);

                    } else {
                        textBox.setTitle(tItem.title);
                        textBox.setString(tItem.getCaption());
                        textBox.setMaxSize(tItem.maxSize);
                        int type = tItem.constraints;
                        if (type==TextField.PASSWORD)
                        	textBox.setConstraints(TextField.PASSWORD);
                        else
                        	textBox.setConstraints(tItem.constraints);

                    }

                    // Editing continues in commandAction, which writes the text back into the item
                    // at selectedIndex.
                    host.showDisplayable(textBox);
                }
            } else if (text instanceof CheckItem) {
                CheckItem cText = (CheckItem) text;
                // The check state flips and the sprite is redrawn so the filled square appears or
                // disappears.
                if (cText.checked) {
                    cText.checked = false;
                } else {
                    cText.checked = true;
                }
                refreshItem(text);
            } else if (text instanceof ImageItem) {
            	// An image's link wins: it opens that page. Only an unlinked image with a source
            	// address asks, through a confirmation dialog, whether to download it, passing the
            	// address as the dialog payload.
            	String url1 = ((ImageItem) text).src;
            	String link = ((ImageItem) text).current;
            	//handle links within images
            	if (link!=null){
            		AppSettings settings = LoginController.getInstance();
                	settings.openPage(link);
            	}
            	else{
	            	if (url1!=null){
	            		host.pushCommand("DIALOG", "DOWNLOADINGIMAGE","Warning!\n Downloading the image might cause the application to close.\n Do you want to continue?",url1);
	            	}
            	}
            }
            //button
            else if (text.scale==2){
            	// A button with a target submits: it shows the wait screen and navigates with all
            	// control values plus the hidden formFields, using the button's own method.
            	if (text.current != null && !text.current.equals("")){
            		host.chatCanvas.showWait("Page loading");
            		navigate(text.current,true,formFields,text.method);
            	}
            	else{
            		// A button without a target acts only when its label is this exact string;
            		// processElement pads button labels with one space on each side, which is why
            		// the spaces are part of the match.
            		if (text.subtitle.equals(" Forgot Password ")){
            			AppSettings settings = LoginController.getInstance();
	                	settings.sendPasswordReminder(LoginController.getInstance().user);
	                	host.showRoster();
            		}
            	}
            }
            //link
            else if (text.scale==1){
            	// A link-text item checks the cursor point against its own recorded link areas and
            	// opens a match with GET, without sending form data.
            	int cursorY = cursor.icon.getY();
            	int cursorX = cursor.icon.getX();
                String url1 = "";
                url1 = findLinkInArea(cursorX, cursorY,text);
                if (url1!=null){
                	host.chatCanvas.showWait("Page loading");
                	navigate(url1,false,null,"get");
                }

            }
            //input
            else if (text.scale==3){
            	// The ROSTER screen is created and registered if missing, switched to capture mode
            	// 1, and an ImageUploader thread is started.
            	ChatScreen roster = (ChatScreen ) host.getScreen("ROSTER");
            	if (roster==null){
            		roster = new ChatScreen("ROSTER");
    	            host.screens.put("ROSTER", roster);
            	}
				roster.captureMode = 1;
	            ImageUploader worker = new ImageUploader(false,1);
	            worker.start();
            }
            //upload
            else if (text.scale==4){
            	// The upload choice is asked through a dialog that carries the selected index as
            	// its payload; setPageImage later draws the picked image into the item at
            	// selectedIndex.
            	host.pushCommand("DIALOG","IMAGEUPLOADER","Upload Image from Existing file?....(Press No to access the camera)",""+this.selectedIndex);
            }
            // Any handled item is set to its highlighted frame again; sprites rebuilt by
            // refreshItem start on frame 0.
            text.icon.setFrame(1);
        
        }else{
        	// With no item under the cursor, the page-text link areas are searched;
        	// findLinkAtPoint also sets the highlight box for a hit.
        	int cursorY = cursor.icon.getY();
        	int cursorX = cursor.icon.getX();
            String url1 = "";
            url1 = findLinkAtPoint(cursorX, cursorY);
            if (url1!=null){
            	host.chatCanvas.showWait("Page loading");
            	navigate(url1,false,null,"get");
            }
        }
    }catch (Exception e) {
    	e.printStackTrace();
    }
    }

    /**
     * Redraws the focused image upload item with the given image.
     *
     * @param img the image to show in the item
     */
    public final void setPageImage(Image img) {
        // Relies on selectedIndex still pointing at the image-upload item; the rebuilt box keeps
        // the old sprite's position, so any scrolling is preserved.
        TextStyle text = (TextStyle) this.items
                .elementAt(this.selectedIndex);
        this.activeSprite = null;
        this.activeSprite = renderImageBox(text, img);
        activeSprite.setPosition(text.icon.getX(), text.icon.getY());
        text.icon = activeSprite;
    }

    /**
     * Sets the secondary text of the specified form element.
     *
     * @param itemNum the index of the item to update
     * @param text the new text value
     */
    public final void setItemText(int itemNum, String text) {
        // The caption is set first because the renderers draw it. Only TextItem, ChoiceItem and
        // scale-3 items produce a sprite here, so itemNum must point at one of those; for any
        // other item activeSprite stays null at the setPosition call.
        TextStyle itm = (TextStyle) this.items.elementAt(itemNum);
        itm.caption = text;
        this.activeSprite = null;
        if (itm instanceof TextItem) {
            activeSprite = renderTextField((TextItem) itm);
        } else if (itm instanceof ChoiceItem) {
            ChoiceItem cItem = (ChoiceItem) itm;
            cItem.caption = text;
            activeSprite = renderChoice((ChoiceItem) itm);
        }
        //input place holder
       else if (itm.scale==3){
    	   activeSprite = renderInputField(itm);
       }
        activeSprite.setPosition(itm.icon.getX(), itm.icon.getY());
        itm.icon = activeSprite;
    }

    /**
     * Same precondition as setItemText: the item must be a CheckItem, ChoiceItem, TextItem or
     * scale-5 rating for a sprite to be built. The old position is copied, so scroll offsets
     * survive the redraw.
     */
    private void refreshItem(TextStyle item) {
        this.activeSprite = null;
        if (item instanceof CheckItem) {
            activeSprite = renderCheckbox((CheckItem) item);
        } else if (item instanceof ChoiceItem) {
            activeSprite = renderChoice((ChoiceItem) item);
        } else if (item instanceof TextItem) {
            activeSprite = renderTextField((TextItem) item);
        }
        else if(item.scale==5){
        	activeSprite = renderRating(item);
        }
        activeSprite.setPosition(item.icon.getX(), item.icon.getY());
        item.icon = activeSprite;
        //cleanup
        activeSprite = null;
    }

    /**
     * Validates the form and submits it.
     */
    public final void onConfirm() {
        // Only form mode submits. The first required TextItem whose trimmed caption is empty stops
        // the submit with an alert naming the field.
        if (!offlineMode){
        	 int len = items.size();
             //validate the form
             for (int i = 0; i < len; i++) {
                 TextStyle text = (TextStyle) this.items
                         .elementAt(i);
                 boolean required = false;
                 TextItem titem = null;
                 if (text instanceof TextItem) {
                     titem = (TextItem) text;
                     if (titem.required) {
                     	required = true;
                     }
                 }
                 if (required) {
	                  if (text.getCaption().trim().length() == 0) {
	                      String  newTitle = AppController.fitToWidth(
			                      		BaseCanvas.bodyFont,
			                              	titem.title,
			                              	3, "");
	                      String unTruncatedField = null;
	                      // The field name shown in the alert is limited by fitText to about 25
	                      // characters' width.
	                      unTruncatedField = fitText(
	                              		BaseCanvas.bodyFont,
	                              		titem.title);
	                      host.pushCommand("ALERT",
                            		"",
                            		"Field :" + unTruncatedField
                                            + " cannot be blank!",
                            		"");
                      return;
                  }
                 }
             }
             // Validation passed, so the controller takes over submitting this page.
             host.onFormSubmit(this);
    }
   }    
    /**
     * Leaves the page.
     */
    public final void onBack() {
    	// drop any photo bytes picked for upload
    	if(host.sharedPhotoBytes!=null)
    		host.sharedPhotoBytes = null;
    		
    	// Browser mode removes this page from the screen table, so the next visit builds a new
    	// one, and returns to the roster; form mode hands the cancel to the controller.
    	if (offlineMode){
    		host.screens.remove("BROWSERPAGE");
    		host.showRoster();
    	}
    	else
    		host.onFormCancel(this);
        
    }

    /**
     * Intentionally empty.
     */
    public final void onTick(int code) {
    }

    /**
     * Releases the page content and requests cleanup.
     */
    public final void dispose() {
        // clearItems resets every item and empties the link areas, link targets and hidden-field
        // table; the gc call only asks the VM to reclaim the released images.
        clearItems();
        System.gc();
    }

    /**
     * Paints the page to the shared offscreen buffer.
     */
    private void paintPage(){
    	// Paints into the shared "normal" offscreen graphics at the current view size, and the
    	// flush at the end pushes it to the screen. The order matters: pageImage goes first, then
    	// the border and title bar are drawn over it, so scrolled text never covers the header.
    	Graphics g = NavigationManager.getInstance().getGraphics("normal",this.viewWidth,
   				this.viewHeight);
    	
    	g.setColor(background);
      
    	g.fillRect(0, 0, this.viewWidth, this.viewHeight);
    	if(showChrome){
    		host.chatCanvas.drawLogo(g);
    	}
        try {
        	
        	if (this.pageImage != null) {
        		// pageImage row 0 matches content y contentTop, because text blocks, spacers and
        		// sprites all start from contentTop; adding scrollY slides the text with the item
        		// sprites.
        		g.drawImage(pageImage, padding, contentTop
                                + this.scrollY, Graphics.LEFT | Graphics.TOP);
               
            }
        	//borders
        	g.setColor(AppConstants.colorYellow);
        	// Four strips, padding2 thick, frame the screen along the top, bottom, left and right
        	// edges.
        	g.fillRect(0, 0, viewWidth, padding2);
        	g.fillRect(0, viewHeight - padding2, viewWidth, padding2);
        	g.fillRect(0, 0, padding2, viewHeight);
        	g.fillRect(viewWidth - padding2, 0, viewWidth, viewHeight);
        	
        	viewHeight -=padding2; 
        	//padded header
        	g.setColor(AppConstants.colorBlue);
            // The title bar fills the width inside the frame, one title-font line tall; contentTop
            // is its bottom edge.
            g.fillRect(padding2, padding2, viewWidth-(padding2*2), BaseCanvas.titleFont.getHeight());
            g.setColor(AppConstants.colorWhite);
        	g.setFont(BaseCanvas.titleFont);
        	
            // fitText limits the header to about 25 characters' width.
            g.drawString(fitText(BaseCanvas.headerFont,header),  padding, padding2, Graphics.LEFT | Graphics.TOP);
            //keep the content below the header
            g.clipRect(0, contentTop, viewWidth, viewHeight-contentTop);
            
        	
            // Items are painted after the clip is set, so sprites scrolled above contentTop are
            // cut off at the title bar.
            paintItems(g);
            // The link highlight is two nested rectangles, 2 and 1 pixels outside the stored
            // bounds. padding is added because link x positions are relative to pageImage, which
            // is drawn at x = padding.
            if (this.hasHighlight) {
                g.setColor(AppConstants.colorYellow);
                g.drawRect(this.highlightLeft - 2+padding, this.highlightTop - 2,
                        (this.highlightRight + 2) - (this.highlightLeft - 2),
                        (this.highlightBottom + 2) - (this.highlightTop - 2));
                g.drawRect(this.highlightLeft - 1+padding, this.highlightTop - 1,
                        (this.highlightRight + 1) - (this.highlightLeft - 1),
                        (this.highlightBottom + 1) - (this.highlightTop - 1));
            }
            //cursor
            	if(offlineMode==true){
            		// Only browser mode shows the cursor; in form mode the highlighted item frame
            		// marks the focus instead.
            		cursor.icon.paint(g);
            	}
            
            // The clip is reset so later users of the shared buffer can draw anywhere.
            g.setClip(0,0,viewWidth,viewHeight);
         
           
        }catch (Exception e) {
        	e.printStackTrace();
        }
      
         
       // The flush runs even when painting failed, so the screen still updates.
       NavigationManager.getInstance().flushGraphics("normal");
    }
    
    /**********************************************************************************************/
    /**                                            RENDERERS                                    **/
    /**********************************************************************************************/
    // image upload box; upper half normal, lower half highlighted
    private Sprite renderImageBox(TextStyle text, Image img) {
        // Each renderer builds a sprite sheet of two frames stacked vertically: frame 0 normal,
        // frame 1 highlighted, and activateCurrentCheck switches between them. The width leaves
        // out the padding on both sides and the scroll bar; for example 176 - 8 - 6 = 162, plus 2
        // for the image.
        int width = this.viewWidth - (padding*2) - scrollBarWidth;
        int frameHeight = lineHeight*3;
        // With lineHeight 16, each frame is 48 pixels tall and the image 96.
        Image cachedSprite = Image.createImage(width + 2, frameHeight
                * 2);
        Graphics g = cachedSprite.getGraphics();
        g.setColor(this.background);
        g.fillRect(0, 0, width + 2, frameHeight);
        g.fillRect(0, frameHeight, width + 2, frameHeight);
        // lastValue 0 means the default black; any other value is used directly as the text color.
        if (text.lastValue == 0) {
            g.setColor(AppConstants.colorBlack);
        } else {
            g.setColor(text.lastValue);
        }
        g.setFont(text.font);
         // A picked image is drawn unscaled in both frames at the same spot; the square outline
         // beside it is frameHeight on each side.
         if (img != null) {
            g.drawImage(img, this.padding, 0, Graphics.LEFT | Graphics.TOP);
            // highlighted
            g.drawImage(img, this.padding, frameHeight, Graphics.LEFT | Graphics.TOP);

        }
        //image box
        g.setColor(AppConstants.colorBlue);
        g.drawRect(this.padding, 0, frameHeight, frameHeight);
        g.setColor(AppConstants.colorYellow);
        g.drawRect(this.padding, frameHeight, frameHeight, frameHeight);
        
        // The "Attach Pic" button starts 10 pixels right of the square image box.
        int x = padding + frameHeight + 10;
        String labelInsertImg = " Attach Pic ";
        int plusTextWidth = g.getFont().stringWidth(labelInsertImg);
        //inactive
        g.setColor(AppConstants.colorBlue);
        g.fillRect(x, 0, plusTextWidth+2,  lineHeight);
        g.setColor(AppConstants.colorSlate);
        g.drawRect(x, 0, plusTextWidth+2, lineHeight);
        g.drawRect(x+1, 1, plusTextWidth, lineHeight-2);
        g.setColor(AppConstants.colorWhite);
        g.drawString(labelInsertImg, x, 2,  Graphics.LEFT | Graphics.TOP);
        //active
        g.setColor(AppConstants.colorYellow);
        // The highlighted frame repeats the button with the highlight fill and black text.
        g.fillRect(x, frameHeight+0, plusTextWidth+2,  lineHeight);
        g.setColor(AppConstants.colorGray);
        g.drawRect(x, 0, plusTextWidth+2, lineHeight);
        g.drawRect(x+1, 1, plusTextWidth, lineHeight-2);
        g.setColor(AppConstants.colorBlack);
        g.drawString(labelInsertImg, x, frameHeight+2,  Graphics.LEFT | Graphics.TOP);
       
        // Frame size width + 2 by frameHeight cuts the image into exactly the two stacked frames.
        return new Sprite(cachedSprite, width + 2, frameHeight);
    }
    // rating control with ten bars
    private Sprite renderRating(TextStyle text) {
    	// Draws the title on the left and "n/10" right-aligned at width - padding, in both frames;
    	// the bars start at heightRect, one title row down.
    	Font font = BaseCanvas.bodyFont;
    	int heightRect    = font.getHeight() + lineGap;
        int width = this.viewWidth - (padding * 2) - scrollBarWidth;
        int frameHeight = lineHeight*2 ;
        Image cachedSprite = Image.createImage(width + 2, frameHeight
                * 2);
        Graphics g = cachedSprite.getGraphics();
        g.setColor(background);
        g.fillRect(0, 0, width + 2, frameHeight);
        g.fillRect(0, frameHeight, width + 2, frameHeight);
        g.setColor(AppConstants.colorYellow);
        // Only the highlighted frame gets the outline.
        g.drawRect(0, frameHeight, width-padding, frameHeight);
        if (text.lastValue == 0) {
            g.setColor(AppConstants.colorBlack);
        } else {
            g.setColor(text.lastValue);
        }
        //outer heading
         g.setFont(text.font);
        g.drawString(text.title, padding, 0, Graphics.LEFT | Graphics.TOP);
        g.drawString(text.title, padding, frameHeight, Graphics.LEFT
                | Graphics.TOP);
        //actual number value
        g.drawString(text.getCaption()+"/10", width-padding-(g.getFont().stringWidth(text.getCaption()+"/10")), 0, Graphics.LEFT
                | Graphics.TOP);
        
        g.drawString(text.getCaption()+"/10", width-padding-(g.getFont().stringWidth(text.getCaption()+"/10")), frameHeight, Graphics.LEFT
                | Graphics.TOP);
        
        //render rectangles
        int rectWitdth = (width-padding)/10;
        int numVal = Integer.parseInt(text.getCaption());
       // Bars 1 to numVal use the first fill color and the rest the second, so a caption of "7"
       // fills seven of the ten bars.
       for (int i=1;i<=10;i++){
    	   if (i<=numVal)
    		   g.setColor(0x00339900);
    	   else
    		   g.setColor(0x00CCCCCC);
    		  
    	   g.fillRect(padding+(rectWitdth*(i-1)), heightRect+frameHeight, rectWitdth-4, lineHeight);
    	   g.fillRect(padding+(rectWitdth*(i-1)), heightRect, rectWitdth-4, lineHeight);
       }
        
        return new Sprite(cachedSprite, width + 2, frameHeight);

    }
    // input field with a button box
    private Sprite renderInputField(TextStyle text) {
    	// The title row shows subtitle (the field name) and the box shows caption (the
    	// placeholder), in both frames.
    	Font font = BaseCanvas.bodyFont;
    	int heightRect    = font.getHeight() + lineGap;
        int width = this.viewWidth - (padding * 2) - scrollBarWidth;
        String labelImg = text.subtitle;
        int frameHeight = lineHeight*2 ;
        Image cachedSprite = Image.createImage(width + 2, frameHeight
                * 2);
        Graphics g = cachedSprite.getGraphics();
        g.setColor(background);
        g.fillRect(0, 0, width + 2, frameHeight);
        g.fillRect(0, frameHeight, width + 2, frameHeight);
        if (text.lastValue == 0) {
            g.setColor(AppConstants.colorBlack);
        } else {
            g.setColor(text.lastValue);
        }
        g.setFont(text.font);
         g.drawString(labelImg, padding, 0, Graphics.LEFT | Graphics.TOP);
        g.drawString(labelImg, padding, frameHeight, Graphics.LEFT
                | Graphics.TOP);
       
         // The text box leaves a 10-pixel gap plus a square button one lineHeight wide at the
         // right. Example: 176 - 8 - 10 - 16 - 6 = 136 for the box, with the button at x = 176 - 8
         // - 16 - 6 = 146.
         int textBoxWidth = this.viewWidth - padding * 2 - 10 - this.lineHeight - scrollBarWidth;
        	   // A cursor value of 0 picks the default box fill; any other value is used as the
        	   // fill color.
        	   if (text.cursor == 0) {
                   g.setColor(0x00CCCCCC);
               } else {
                   g.setColor(text.cursor);
               }
        	 g.fillRect(padding, heightRect, textBoxWidth, this.lineHeight);
       
        // button box
        g.setColor(AppConstants.colorBlue);
        g.fillRect(this.viewWidth - padding * 2 - this.lineHeight - scrollBarWidth, heightRect,
                        this.lineHeight, this.lineHeight);
        g.setColor(0x00999999);
        g.drawRect(this.viewWidth - padding * 2 - this.lineHeight - scrollBarWidth, heightRect,
                        this.lineHeight, this.lineHeight);
       
         int textWidth = this.viewWidth - padding * 2 - scrollBarWidth;
            g.setColor(AppConstants.colorBlack);
        
        g.setColor(0x00333333);
        String caption = text.getCaption();
                
        g.setFont(BaseCanvas.bodyFont);
        // fit text
        caption = AppController.fitToWidth(
                        g.getFont(),
                        caption,
                        textWidth, "");
        // The caption is cut to the inner width and indented 5 pixels inside the box.
        g.drawString(caption, padding+5,
                        heightRect + lineGap, Graphics.LEFT | Graphics.TOP);
        
        // highlighted
        	   if (text.cursor == 0) {
                   g.setColor(0x00CCCCCC);
               } else {
                   g.setColor(text.cursor);
               }
            // The highlighted frame repeats the box and button one frameHeight lower, outlined in
            // yellow.
            g.fillRect(padding, heightRect+frameHeight, textBoxWidth, this.lineHeight);
           
            g.setColor(AppConstants.colorBlue);
            g.fillRect(this.viewWidth - padding * 2 - this.lineHeight - scrollBarWidth, heightRect+frameHeight,
                            this.lineHeight, this.lineHeight);
           
            g.setColor(AppConstants.colorYellow);
            g.drawRect(padding, heightRect+frameHeight, textBoxWidth, this.lineHeight);
            g.drawRect(this.viewWidth - padding * 2 - this.lineHeight - scrollBarWidth, heightRect+frameHeight,
                            this.lineHeight, this.lineHeight);
       
            g.setColor(AppConstants.colorBlack);        
            g.setFont(BaseCanvas.bodyFont);
            g.drawString(caption, padding+5,
                        heightRect + lineGap + frameHeight, Graphics.LEFT | Graphics.TOP);

        return new Sprite(cachedSprite, width + 2, frameHeight);

    }   
    // combo box control
    private Sprite renderChoice(ChoiceItem cItem) {
        // Same frame scheme as the other controls: a title row, then a box with a drop-down
        // button, drawn twice.
        Font font = BaseCanvas.bodyFont;
        int heightRect = font.getHeight() + lineGap;
        int width = this.viewWidth - (padding * 2) - scrollBarWidth;
        String titleText = ((TextStyle) cItem).title;
        int frameHeight = lineHeight * 2;
        // a bare separator or empty title gets no title row
        if (titleText.equals("|") || titleText.equals("")) {
            // A title of "|" or "" drops the title row: the frames shrink to one line and the box
            // moves to y 0.
            frameHeight = lineHeight;
            heightRect = 0;
        }
        Image cachedSprite = Image.createImage(width + 2, frameHeight * 2);
        Graphics g = cachedSprite.getGraphics();
        g.setColor(background);
        g.fillRect(0, 0, width + 2, frameHeight);
        g.fillRect(0, frameHeight, width + 2, frameHeight);
        if (!titleText.equals("|") || !titleText.equals("")) {
            if (cItem.lastValue == 0) {
                g.setColor(AppConstants.colorBlack);
            } else {
                g.setColor(cItem.lastValue);
            }
            g.setFont(cItem.font);
            // Any '|' in the title is shown as a space.
            g.drawString(((TextStyle) cItem).title.replace('|', ' '), padding, 0, Graphics.LEFT | Graphics.TOP);
            g.drawString(((TextStyle) cItem).title.replace('|', ' '), padding, frameHeight, Graphics.LEFT | Graphics.TOP);
        }
        // Only an expanded item opens its list in onSelect; it is drawn with the editable fill,
        // and other items are drawn grey.
        if (cItem.expanded) {
            if (cItem.cursor == 0) {
                g.setColor(0x00CCCCCC);
            } else {
                g.setColor(cItem.cursor);
            }
        } else {
            g.setColor(0x00999999);
        }
        int textBoxWidth = this.viewWidth - padding * 2 - 10 - this.lineHeight - scrollBarWidth;
        int buttonX = this.viewWidth - padding * 2 - this.lineHeight - scrollBarWidth;
        g.fillRect(padding, heightRect, textBoxWidth, lineHeight);
        g.fillRect(buttonX, heightRect, lineHeight, lineHeight);
        g.setColor(0x00999999);
        g.drawRect(padding, heightRect, textBoxWidth, lineHeight);
        g.drawRect(buttonX, heightRect, lineHeight, lineHeight);
        // drop-down arrow
        int arrowX = this.viewWidth - padding * 2 - lineHeight / 2 - scrollBarWidth;
        // The arrow is a triangle whose top edge spans the button, 3 pixels below its top, with
        // its point centered 3 pixels above its bottom.
        int arrowBottom = heightRect + lineHeight;
        g.fillTriangle(buttonX, heightRect + 3, this.viewWidth - padding * 2 - scrollBarWidth, heightRect + 3,
                arrowX, arrowBottom - 3);
        int textWidth = this.viewWidth - padding * 2 - scrollBarWidth;
        if (cItem.expanded) {
            g.setColor(AppConstants.colorBlack);
        } else {
            g.setColor(0x00333333);
        }
        // getLabel supplies the text shown for the current choice, cut to the inner width.
        String caption = cItem.getLabel();
        g.setFont(BaseCanvas.bodyFont);
        caption = AppController.fitToWidth(g.getFont(), caption, textWidth, "");
        g.drawString(caption, padding + 5, heightRect + lineGap, Graphics.LEFT | Graphics.TOP);
        // highlighted
        if (cItem.expanded) {
            if (cItem.cursor == 0) {
                g.setColor(0x00CCCCCC);
            } else {
                g.setColor(cItem.cursor);
            }
        } else {
            g.setColor(0x00999999);
        }
        g.fillRect(padding, heightRect + frameHeight, textBoxWidth, lineHeight);
        g.fillRect(buttonX, heightRect + frameHeight, lineHeight, lineHeight);
        g.setColor(AppConstants.colorYellow);
        g.drawRect(padding, heightRect + frameHeight, textBoxWidth, lineHeight);
        g.drawRect(buttonX, heightRect + frameHeight, lineHeight, lineHeight);
        g.fillTriangle(buttonX, heightRect + 3 + frameHeight, this.viewWidth - padding * 2 - scrollBarWidth,
                heightRect + 3 + frameHeight, arrowX, arrowBottom - 3 + frameHeight);
        if (cItem.expanded) {
            g.setColor(AppConstants.colorBlack);
        } else {
            g.setColor(0x00333333);
        }
        g.setFont(BaseCanvas.bodyFont);
        g.drawString(caption, padding + 5, heightRect + lineGap + frameHeight, Graphics.LEFT | Graphics.TOP);
        return new Sprite(cachedSprite, width + 2, frameHeight);
    }
    // draws wrapped text lines onto the page image
    private void layoutBlock(TextStyle info) {
        // Draws each pre-wrapped line of info.extras into a block image one line tall per entry,
        // then adds the block below pageImage. Every line starts with the first segment's font and
        // color, or the item's own font and color when it has no segments.
        Vector list = info.extras;
        int lineTotal = list.size();
        
        // Text blocks use the full inner width, without subtracting the scroll bar.
        int width = viewWidth - (padding * 2);
        int height = lineHeight*lineTotal;
        
        Image cachedSprite = Image.createImage(width, height);
        Graphics g = cachedSprite.getGraphics();
        g.setColor(background);
        g.fillRect(0, 0, width, height);
        g.fillRect(0, height, width, height);
    	String wrapped = null;
		for (int i = 0; i < lineTotal; i++) {
			wrapped = (String) list.elementAt(i);
			int y1 = 0;
			// Each line sits one line pitch below the previous one, using lineGap above and below
			// the current font's height.
			y1 = (lineGap + g.getFont().getHeight() + lineGap) * i;
			//start with the first segment's style
			 String cur = null;
            int clr = 0;
	           if (info.entries.size()!=0){
	        	   g.setFont(info.getFontAt(0));
	        	   cur = info.getEntry(0);
	        	   clr = info.parseHexAt(0);
	           }
	           else{
	        	   g.setFont(info.font);
	        	   cur = info.current;
	        	   clr = info.lastValue;
	           }
			
			applyTextColor(g, clr, cur);
			// Each line starts at lineX, so text can follow an image on the left. contentHeight is
			// passed as the page y that wrapText stores with each link area.
			wrapText(wrapped,info.font, lineX, y1, contentHeight, g, g.getFont()
					.stringWidth(wrapped),info);
			// contentHeight moves down per line, so link areas recorded on the next line get the
			// next y.
			int newLineHeight = lineGap + g.getFont().getHeight() + lineGap;
		    contentHeight += newLineHeight;
		}
		//create a final combined image
		Image pageBuffer;
		int pageHeight = 0;
        if (this.pageImage != null) {
        	pageHeight = this.pageImage.getHeight();
        } 

        // The new buffer's height is the old page plus this block: the old page is copied at the
        // top and the block is placed right under it. Every append therefore copies the whole page
        // image again.
        pageBuffer = Image.createImage(width, cachedSprite.getHeight() + pageHeight);
        g = pageBuffer.getGraphics();

        if (this.pageImage != null) {
            g.drawImage(this.pageImage, 0, 0, Graphics.LEFT
                            | Graphics.TOP);
        }
        g.drawImage(cachedSprite, 0, pageHeight, Graphics.LEFT
                | Graphics.TOP);
	 //cleanup
        this.pageImage = pageBuffer;
	  // The wrapped lines are consumed: the vector is emptied and detached, so a block can be laid
	  // out only once.
	  list.removeAllElements();
    
	  info.extras = null;

    }
    /**
     * Appends a one-line strip with a 2-pixel bar centered vertically and inset 4 pixels on each
     * side; with lineHeight 16 the bar covers rows 7 and 8. The caller must add lineHeight to
     * contentHeight itself.
     */
    private void addRule() {
        int width = this.viewWidth - (scrollBarWidth +( padding * 2));
        int height = this.lineHeight;
        Image pageSprite = Image.createImage(width, height);
        Graphics g = pageSprite.getGraphics();

        g.setColor(this.background);
        g.fillRect(0, 0, width, height);
        g.fillRect(0, height, width, height);
        g.setColor(AppConstants.colorBlack);
        g.fillRect(4, this.lineHeight / 2 - 1, width - 8, 2);

        // The strip is stacked under the existing page image exactly as layoutBlock does it.
        int pageHeight = 0;
        if (this.pageImage != null) {
        	pageHeight = this.pageImage.getHeight();
        } 

	        Image pageBuffer = Image.createImage(width, pageSprite.getHeight() + pageHeight);
	        g = pageBuffer.getGraphics();
	 
	        if (this.pageImage != null) {
	            g.drawImage(this.pageImage, 0, 0, Graphics.LEFT
	                            | Graphics.TOP);
	        }
	        g.drawImage(pageSprite, 0, pageHeight, Graphics.LEFT
	                | Graphics.TOP);
	  //cleanup
        this.pageImage = pageBuffer;

    }
    
	/**
	 * Appends a blank strip of the given height in the background color. Controls are separate
	 * sprites, so this strip reserves their rows in pageImage and keeps pageImage's height matched
	 * to contentHeight.
	 */
	private void addSpacer(int size) {
		int width = this.viewWidth - (padding * 2) - scrollBarWidth;
		int height = size;
		Image pageSprite = Image.createImage(width, height);
		Graphics g = pageSprite.getGraphics();
		g.setColor(this.background);
		g.fillRect(0, 0, width, height);
		g.fillRect(0, height, width, height);
		// Same stacking as addRule: the old page on top, the new strip below.
		int pageHeight = 0;
        if (this.pageImage != null) {
        	pageHeight = this.pageImage.getHeight();
        } 
	        Image pageBuffer = Image.createImage(width, pageSprite.getHeight() + pageHeight);
	        g = pageBuffer.getGraphics();
	 
	        if (this.pageImage != null) {
	            g.drawImage(this.pageImage, 0, 0, Graphics.LEFT
	                            | Graphics.TOP);
	        }
	        g.drawImage(pageSprite, 0, pageHeight, Graphics.LEFT
	                | Graphics.TOP);
	  //cleanup
        this.pageImage = pageBuffer;

	}
	
	// button label
    private Sprite renderLabel(TextStyle text) {
    	 
    	 // The button is as wide as its label plus one trailing space and one line tall per frame:
    	 // frame 0 shows white text on the plain fill, frame 1 black text on the highlight fill.
    	 Font font = BaseCanvas.bodyFont; 
    	 String labelInsertImg = text.subtitle+" ";
         int plusTextWidth = font.stringWidth(labelInsertImg);
        
        int frameHeight = this.lineHeight;
        // The sprite height is two frames of lineHeight.
        Image cachedSprite = Image.createImage(plusTextWidth, frameHeight * 2);
        Graphics g = cachedSprite.getGraphics();
        g.setColor(this.background);
        g.fillRect(0, 0, plusTextWidth, frameHeight);
        g.fillRect(0, frameHeight, plusTextWidth, frameHeight);
       g.setFont(font);
       //inactive
       g.setColor(AppConstants.colorBlue);
       g.fillRect(padding, 0, plusTextWidth+2,  lineHeight);
       g.setColor(AppConstants.colorSlate);
       g.drawRect(padding, 0, plusTextWidth+2, lineHeight);
       g.drawRect(padding+1, 1, plusTextWidth, lineHeight-2);
       g.setColor(AppConstants.colorWhite);
       g.drawString(text.subtitle, padding, 2,  Graphics.LEFT | Graphics.TOP);
       //active
       g.setColor(AppConstants.colorYellow);
       g.fillRect(padding, frameHeight+0, plusTextWidth+2,  lineHeight);
       g.setColor(AppConstants.colorGray);
       g.drawRect(padding, 0, plusTextWidth+2, lineHeight);
       g.drawRect(padding+1, 1, plusTextWidth, lineHeight-2);
       g.setColor(AppConstants.colorBlack);
       g.drawString(text.subtitle, padding, frameHeight+2,  Graphics.LEFT | Graphics.TOP);
      
        return new Sprite(cachedSprite, plusTextWidth, frameHeight);

    }
   // check box control
    private Sprite renderCheckbox(CheckItem cBox) {
    	// Two-line frames: the title on the first row, then the box checkSize wide with the
    	// caption 5 pixels to its right. The highlighted frame also fills the caption row.
    	Font font = BaseCanvas.bodyFont; 
        int width = this.viewWidth - (padding * 2)-scrollBarWidth;
        int frameHeight = this.lineHeight*2;
        
        Image cachedSprite = Image.createImage(width, frameHeight * 2);
        Graphics g = cachedSprite.getGraphics();
        g.setColor(this.background);
        g.fillRect(0, 0, width, frameHeight);
        g.fillRect(0, frameHeight, width, frameHeight);
        String titleText = null;
         if (((TextStyle) cBox).title != null) {
            g.setFont(cBox.font);
            if (cBox.lastValue == 0) {
                g.setColor(AppConstants.colorBlack);
            } else {
                g.setColor(cBox.lastValue);
            }
            titleText = ((TextStyle) cBox).title;
            g.drawString(titleText.replace('|', ' '), padding, 0,  Graphics.LEFT | Graphics.TOP);
            g.drawString(titleText.replace('|', ' '), padding, frameHeight, Graphics.LEFT | Graphics.TOP);
        }
        //normal box
        g.setColor(0x00999999);
        // The box top is one font height plus lineGap down; with a 12-pixel font that is y 14, so
        // the box covers rows 14 to 24.
        g.drawRect(padding, font.getHeight()+lineGap, checkSize, checkSize);
        //highlighted box
        g.setColor(AppConstants.colorYellow);
        g.drawRect(padding, frameHeight+lineGap+font.getHeight(), checkSize, checkSize);
        //normal value
        g.setColor(AppConstants.colorBlack);
        g.setFont(cBox.font);
        g.drawString(cBox.getCaption(), padding+checkSize+5, font.getHeight()+lineGap,
                        Graphics.LEFT | Graphics.TOP);
        //highlighted value
        g.setColor(AppConstants.colorYellow);
        g.fillRect(padding+checkSize+5, frameHeight+lineGap+font.getHeight(), width, font.getHeight()+lineGap);
        g.setColor(AppConstants.colorBlack);
        g.drawString(cBox.getCaption(), padding+checkSize+5, frameHeight+lineGap+font.getHeight(),
                Graphics.LEFT | Graphics.TOP);
        // A checked box gets a 7x7 filled square at y = lineHeight in both frames; with lineHeight
        // 16 that is rows 16 to 22, inside the 14 to 24 box.
        if (cBox.checked) {
        	g.setColor(AppConstants.colorBlue);
        	g.fillRect(padding+2, this.lineHeight , 7, 7);
        	g.fillRect(padding+2, this.lineHeight+frameHeight , 7, 7);
        }
        
        return new Sprite(cachedSprite, width, frameHeight);

    }
  
    //images
    private Sprite renderImage(ImageItem img){
    	 // A loaded image gets frames 3 pixels wider than the image and at least one line tall,
    	 // with the image drawn at x 1. A missing image shows "<Image Broken>" in the error font,
    	 // with frames the alt height tall.
    	 Image dImage = img.image;
         int dImageHeight = 0;
         int dImageWidth = 0;
         int frameHeight,width;
         Image cachedSprite = null;
         
         if (dImage != null) {
             dImageHeight = dImage.getHeight();
             width = dImage.getWidth()+3;
             frameHeight = dImageHeight;
              // Images shorter than a line are padded to lineHeight so the cursor can still hit
              // them.
              if (frameHeight <= this.lineHeight) {
                 frameHeight = this.lineHeight;
              }
             
             cachedSprite = Image.createImage(width, frameHeight * 2);
             Graphics g = cachedSprite.getGraphics();
             g.setColor(this.background);
             g.fillRect(0, 0, width, frameHeight);
             g.fillRect(0, frameHeight, width, frameHeight);
             dImageWidth = dImage.getWidth();

             g.setColor(AppConstants.colorYellow);
             
             // The highlighted frame gets a yellow fill behind the image, which shows through any
             // transparent pixels.
             g.fillRect(0, frameHeight, width, frameHeight);
             g.drawImage(dImage, 1,0 ,
                     Graphics.LEFT | Graphics.TOP);
          g.drawImage(dImage, 1,frameHeight ,
                    Graphics.LEFT | Graphics.TOP);
          
          } else {
              // broken image
              frameHeight = img.getAltHeight();
              width = BaseCanvas.errorFont
                              .stringWidth("<Image Broken>");
              cachedSprite = Image.createImage(width,
           frameHeight * 2);
              Graphics g = cachedSprite.getGraphics();
           g.setColor(this.background);
           g.fillRect(0, 0, width, frameHeight);
           g.fillRect(0, frameHeight, width, frameHeight);
           	g.setColor(0x00FF0000);
           g.setFont(BaseCanvas.errorFont);
           g
           .drawString(
        		   "<Image Broken>",
                                           0, 0,
                                           Graphics.LEFT
                                                           | Graphics.TOP);
           g
           .drawString(
        		   "<Image Broken>",
                                           0, frameHeight,
                                           Graphics.LEFT
                                                           | Graphics.TOP);
          }

         return new Sprite(cachedSprite, width, frameHeight);
    
    }
    // text field control
    private Sprite renderTextField(TextItem text) {
    	// Same frame scheme as renderChoice; a title of "|" or "" drops the title row.
    	Font font = BaseCanvas.bodyFont;
        int heightRect = font.getHeight() + lineGap; 
        int width = this.viewWidth - (padding * 2) - scrollBarWidth;
        int frameHeight = lineHeight*2;
        
        String titleText = ((TextStyle) text).title;
        // a bare separator or empty title gets no title row
        if (titleText.equals("|") || titleText.equals("")) {
            // Without a title the frames are one line tall and the box starts at y 0.
            frameHeight = lineHeight;
            heightRect = 0;
        }
        
        Image cachedSprite = Image.createImage(width + 2, frameHeight
                * 2);
        Graphics g = cachedSprite.getGraphics();
        g.setColor(background);
        g.fillRect(0, 0, width + 2, frameHeight);
        g.fillRect(0, frameHeight, width + 2, frameHeight);
         if (!titleText.equals("|") || !titleText.equals("")) {
            if (text.lastValue == 0) {
                g.setColor(AppConstants.colorBlack);
            } else {
                g.setColor(text.lastValue);
            }
             g.setFont(text.font);
            
            g.drawString(((TextStyle) text).title.replace('|', ' '), padding, 0,  Graphics.LEFT | Graphics.TOP);
         
            // render highlighted title
            g.drawString(((TextStyle) text).title.replace('|', ' '), padding, frameHeight,  Graphics.LEFT | Graphics.TOP);
        }
        
		// Editable fields use the cursor color, or the default fill when it is 0; read-only fields
		// are filled grey.
		if (text.editable) {
			if (text.cursor == 0) {
				g.setColor(0x00CCCCCC);
			} else {
				g.setColor(text.cursor);
			}
		} else {
			g.setColor(0x00999999);
		}
        g.fillRect(padding, heightRect,
                        width, lineHeight);
        g.fillRect(padding, heightRect+frameHeight,
                        (width- padding), lineHeight);
        //grey border on the normal frame
        g.setColor(0x00999999);
        g.drawRect(padding, heightRect,
                    width- padding, lineHeight);
        //yellow border on the highlighted frame
        g.setColor(AppConstants.colorYellow);
        g.drawRect(padding, heightRect+frameHeight,
                        width- padding, lineHeight);
        
            // Non-password fields show "..." when the caption is blank. PASSWORD or
            // PASSWORD|EMAILADDR fields show one '*' per character and have their constraints set
            // to plain PASSWORD, which is what the TextBox then receives in onSelect.
            String caption = text.getCaption();
        // mask all characters of a password field
        if (text.constraints != TextField.PASSWORD
                        && text.constraints != (TextField.PASSWORD | TextField.EMAILADDR)) {
            if (caption.trim().length() == 0) {
                caption = "...";
            }
        } else {
            caption = "";
            text.constraints = TextField.PASSWORD;
             for (int i = 0; i < text.getCaption().length(); i++) {
            	caption +="*";
            }
        }
        if (text.editable) {
            g.setColor(AppConstants.colorBlack);
        } else {
            g.setColor(0x00333333);
        }
        g.setFont(BaseCanvas.bodyFont);
        // The shown caption is limited by fitText to about 25 characters' width.
        caption = fitText(g.getFont(), caption);
       
            g.setColor(AppConstants.colorBlack);
        
        g.drawString(caption,  padding+5,
                           frameHeight+heightRect+lineGap, Graphics.LEFT | Graphics.TOP);
        
        g.drawString(caption, padding+5,
                heightRect+lineGap, Graphics.LEFT | Graphics.TOP);
        
        return new Sprite(cachedSprite, width + 2, frameHeight);

    }

    /**
     * Items are stored in layout order with increasing y, so painting stops at the first sprite
     * whose top is below viewHeight.
     */
    private void paintItems(Graphics g) {
        for (int i = 0; i < items.size(); i++) {
            TextStyle item = (TextStyle) items.elementAt(i);
            this.activeSprite = null;
            activeSprite = item.icon;
            // items below the visible area are not painted
            if (activeSprite.getY() > viewHeight) {
                return;
            }
            activeSprite.paint(g);
        }
    }

    /**
     * Moves every item sprite and adds to scrollX and scrollY, which pageImage and the link areas
     * use. The cursor is not moved, so it stays fixed on screen while the content slides under it.
     */
    private void scrollBy(int dx, int dy) {
        for (int i = 0; i < items.size(); i++) {
            TextStyle item = (TextStyle) items.elementAt(i);
            Sprite icon = item.icon;
            icon.move(dx, dy);
        }
        scrollX += dx;
        scrollY += dy;
    }

    /**
     * Finds the item under the cursor and highlights it.
     *
     * @return {@code true} if the cursor touches an item
     */
    private boolean activateCurrentCheck() {
        // Every item is first reset to frame 0. The first item in list order that touches the
        // cursor gets frame 1 and becomes selectedIndex; later hits only keep found true. Without
        // a hit selectedIndex keeps its old value, so callers read elementAt(selectedIndex) only
        // after a true result.
        boolean found = false;
        for (int i = 0; i < items.size(); i++) {
            this.activeSprite = null;
            activeSprite = ((TextStyle) items.elementAt(i)).icon;
            setSpriteFrame(activeSprite, 0);
            // The whole frame of the item counts (MicroEmulator's pixel-level test fails on
            // framed sprites).
            if (cursor.icon.collidesWith(activeSprite, false)) {
                // With pixel-level testing off, the collision compares the cursor's 3x3 collision
                // rectangle with the item's whole frame.
                if (!found) {
                    setSpriteFrame(activeSprite, 1);
                    selectedIndex = i;
                }
                found = true;
            }
        }
        return found;
    }

    private static void setSpriteFrame(Sprite sprite, int frame) {
        sprite.setFrame(frame);
    }

    /**
     * Lays out an item at the current position and appends it to the page.
     *
     * @param item the item to add
     */
    public final void addItem(TextStyle item) {
        // Each control branch places its sprite at (padding, contentHeight), moves contentHeight
        // past it and adds a spacer of the same height, so pageImage stays level with the sprites.
        this.activeSprite = null;
        if (item instanceof ChoiceItem) {
            activeSprite = renderChoice((ChoiceItem) item);
            activeSprite.setPosition(padding, contentHeight);
            contentHeight += activeSprite.getHeight();
            lineX = padding;
            addSpacer(activeSprite.getHeight());
        } else if (item instanceof CheckItem) {
            activeSprite = renderCheckbox((CheckItem) item);
            activeSprite.setPosition(padding, contentHeight);
            contentHeight += activeSprite.getHeight();
            lineX = padding;
            addSpacer(activeSprite.getHeight());
        } else if (item instanceof ImageItem) {
            activeSprite = renderImage((ImageItem) item);
            activeSprite.setPosition(padding, contentHeight);
            // Images do not advance contentHeight here; their height is remembered, and the next
            // breakLine (with imageFix set) drops below the image.
            imageHeight = activeSprite.getHeight();
            // Centered images may also be centered vertically when they fit. Example: viewHeight
            // 320, contentTop 19, height 100 gives top (320 - 100 - 19) / 2 = 100; since 200 <=
            // 301, the image goes to y 100 and contentHeight grows by 100.
            if (item.align.equals("center")) {
                lineX = (viewWidth - activeSprite.getWidth()) / 2;
                if (((ImageItem) item).centerVertically) {
                    int top;
                    if ((top = (viewHeight - activeSprite.getHeight() - contentTop) / 2) + activeSprite.getHeight() > viewHeight - contentTop) {
                        activeSprite.setPosition(lineX, contentHeight);
                    } else {
                        activeSprite.setPosition(lineX, top);
                        contentHeight += top;
                    }
                } else {
                    activeSprite.setPosition(lineX, contentHeight);
                }
            } else if (item.align.equals("right")) {
                // Right-aligned images end before the scroll bar and right padding; lineX goes
                // back to padding, so the next text starts at the left.
                lineX = viewWidth - padding * 2 - scrollBarWidth - activeSprite.getWidth();
                activeSprite.setPosition(lineX, contentHeight);
                lineX = padding;
            } else {
                // A left-aligned image moves lineX 1 pixel past its right edge, so the following
                // inline text starts beside it.
                lineX = activeSprite.getWidth() + 1;
            }
        } else if (item instanceof TextItem) {
            activeSprite = renderTextField((TextItem) item);
            activeSprite.setPosition(padding, contentHeight);
            contentHeight += activeSprite.getHeight();
            lineX = padding;
            addSpacer(activeSprite.getHeight());
        } else if (item.scale == 2) {
            // Plain text with scale 2 goes into pageImage through layoutBlock rather than into a
            // sprite of its own.
            layoutBlock(item);
            addSpacer(activeSprite.getHeight());
        } else {
            // Any other plain item is drawn as a button label.
            activeSprite = renderLabel(item);
            activeSprite.setPosition(padding, contentHeight);
            contentHeight += activeSprite.getHeight();
            lineX = padding;
            addSpacer(activeSprite.getHeight());
        }
        // The item is stored with its sprite, appended last so items keep their layout order.
        item.icon = activeSprite;
        activeSprite = null;
        items.addElement(item);
    }

    /**
     * Lays out plain wrapped text on the page image.
     *
     * @param text the text to add
     */
    		public final void addWrappedText(String text){
                 // Plain text with no segments: current is null, so it is drawn in lastValue's
                 // color with the item font, and no link areas are recorded. It lands only in
                 // pageImage and is never added to items.
                 TextStyle field = null;
       		 	   	field = new TextStyle(true);
       		 	   	field.current = null;
       		 	    
    		 	  	// The text is wrapped 6 pixels narrower than the inner width.
    		 	  	int width = this.viewWidth - padding * 2 - scrollBarWidth; 
    		 		field.extras = YBMidlet.wrap(text, BaseCanvas.bodyFont,
    					padding, width - 6);
    		 	  	layoutBlock(field);
    		 	  
    		}
   
    		/**
    		 * text holds segments each ending in '|'. attrsforfonts holds three fields per segment
    		 * (link, style, size) built by processElement, count is the number of segments, and
    		 * colors holds the segments' hex color strings.
    		 */
    		private void addParsedText(String text,String attrsforfonts,int count, Vector colors){
    			 String newTitle = text;
                 // &amp; and &apos; are replaced once more here, on top of the unescaping done for
                 // attribute values.
                 if (newTitle.indexOf("&amp;") != -1) {
                     // For example "a &amp;amp; b" becomes "a &amp; b" at attribute parsing and "a
                     // & b" here.
                     newTitle = YBMidlet.replace(newTitle, "&amp;", "&");
                 }
                 if (newTitle.indexOf("&apos;") != -1) {
                     newTitle = YBMidlet.replace(newTitle, "&apos;","'");
                 }
                   TextStyle field = null;
                   field = new TextStyle(true);
                    
				 	  	DelimitedReader rdr = new DelimitedReader();
					  // each segment has a link, a style and a size
					  for (int counter=0;counter<count;counter++){
						  String link = null;
						  String font = null; 
						  String colorCode = null;
						  // The three fields are read in the order processElement wrote them; the
						  // third is passed to addFont as its second argument.
						  link = DelimitedReader.nextField(rdr,attrsforfonts);
						  font = DelimitedReader.nextField(rdr,attrsforfonts);
						  colorCode = DelimitedReader.nextField(rdr,attrsforfonts);
						  // An empty link becomes null, so that segment is treated as plain text
						  // by applyTextColor and wrapText.
						  if ((link != null) && (!link.equals(""))) {
							 
						  } else {
							  link = null;
			          	   }
						 
						  field.addEntry(link);
						  field.addFont(font, colorCode);
					  }
					  field.hexColors = colors;
					  // The first segment's link and color become the block's defaults.
					  field.current = field.getEntry(0);
		              field.lastValue = field.parseHexAt(0);
					  int width = this.viewWidth - padding * 2 - scrollBarWidth; 
				      // The text is wrapped only when it does not fit between lineX and the right
				      // edge; otherwise the whole text is one line starting at lineX.
				      if (field.font.stringWidth(newTitle) >= width-this.lineX){
				    	  field.extras = YBMidlet.wrap(newTitle, field.font,
				    		padding, width );
				      }
				      else{
					 	
						Vector v = new Vector();
					 	v.addElement(newTitle);
					 	field.extras =v;
				      }
					     this.activeSprite = null;
				          layoutBlock(field);
				          
				          //collect the link areas of the block
				         int len = field.records.size();
				        
				         // wrapText appends each link area to field.records together with its
				         // target to linkTargets, so copying the records in order keeps linkAreas
				         // and linkTargets aligned by index for findLinkAtPoint.
				         for (int i=0;i<len;i++){
				        	 linkAreas.addElement(field.records.elementAt(i));
				         }
    }
    
    /**
     * Adds a rating control to the screen.
     *
     * @param name the field name
     * @param value the initial rating from 0 to 10
     */
    public final void addHeading(String name, int value){
    	// The rating sprite is placed at (padding, contentHeight) and contentHeight moves past it;
    	// no spacer is appended to pageImage here.
    	TextStyle textField = null;
		textField = new TextStyle(false);
		// Scale 5 marks a rating. The value is expected to be 0 to 10, the range onLeft and onRight
		// keep.
		textField.scale = 5;
		textField.prefix = name;
		textField.title = name;
		textField.caption = value+"";
		textField.icon = renderRating(textField);
		textField.icon.setPosition(padding, contentHeight);
		this.lineX = padding;
		contentHeight += textField.icon.getHeight();
		items.addElement(textField);
    }
    /**
     * Adds a labeled checkbox control to the current form.
     *
     * @param name the checkbox parameter name
     * @param title the visible checkbox label
     * @param caption the stored checkbox value
     * @param checked whether the checkbox should be selected initially
     */
    public final void addCheckbox(String name,  String title,String caption,boolean checked) {
        // The caption is the value shown beside the box and prefix holds the parameter name that
        // navigate submits.
        CheckItem checkBox = new CheckItem(title,caption);
        checkBox.lastValue = 0;
         checkBox.prefix =name;
         checkBox.checked = checked;
          ((TextStyle) checkBox).title = title;
        this.activeSprite = null;
        activeSprite = renderCheckbox(checkBox);
         activeSprite.setPosition(padding, contentHeight);
        checkBox.icon = activeSprite;
        contentHeight += activeSprite.getHeight();
        addSpacer(activeSprite.getHeight());
        //cleanup
        activeSprite = null;
        items.addElement(checkBox);

    }
    //image upload
    private void addImageUpload(String name){
    	// prefix holds the file field name, which navigate later uses as the key for the photo
    	// bytes.
    	TextStyle textField = null;
		textField = new TextStyle(false);
		textField.scale = 4;
		textField.prefix = name; //the file field name
		textField.icon = renderImageBox(textField,null);
		textField.icon.setPosition(padding, contentHeight);
		this.lineX = padding;
		contentHeight += textField.icon.getHeight();
		addSpacer(textField.icon.getHeight());
		items.addElement(textField);
    }
    
    //input field
    public final void addButtonRow(String name,String title){
    	// Scale 3 marks the input placeholder that onSelect turns into a capture-mode start; no
    	// spacer is appended here.
    	TextStyle textField = null;
		textField = new TextStyle(false);
		textField.scale = 3;// for input field
		textField.subtitle = name;//the field name
		textField.caption = title; // the placeholder
		textField.icon = renderInputField(textField);
		textField.icon.setPosition(padding, contentHeight);
		this.lineX = padding;
		contentHeight += textField.icon.getHeight();
		items.addElement(textField);
	}
		
    /**
     * The button keeps its target in current and its method in method; onSelect submits to it when
     * current is not empty.
     */
    public final void addButton(String name,String url,String method){
    	TextStyle textField = null;
		textField = new TextStyle(false);
		textField.scale = 2;// for button field
		textField.current = url; //the destination url
		textField.subtitle = name; // the label
		textField.method = method;
		textField.icon = renderLabel(textField);
		textField.icon.setPosition(padding, contentHeight);
		this.lineX = padding;
		contentHeight += textField.icon.getHeight();
		addSpacer(textField.icon.getHeight());
		items.addElement(textField);
	}
		
    /**
	 * Adds a text field to the current form.
	 *
	 * @param name the field title
	 * @param caption the initial field text
	 * @param constraints the text constraints
	 * @param editable whether the field is editable
	 * @param required passed to the {@link TextItem} constructor
	 */
	public final void addTextField(String name, String caption, int constraints,
			boolean editable, boolean required) {
    	// The field is placed at (padding, contentHeight) with no spacer added to pageImage.
    	TextItem textField = null;
    	textField = new TextItem(name, caption, constraints, editable, required);
        textField.editable = editable;
        textField.icon = renderTextField(textField);
        textField.icon.setPosition(padding, contentHeight);
        contentHeight += textField.icon.getHeight();
        items.addElement(textField);

    }

    public final void commandAction(Command command, Displayable displayable) {
        if (displayable instanceof TextBox) {
            // OK copies the typed text into the item at selectedIndex, which must still be the
            // TextItem being edited, then redraws it highlighted and refreshes the canvas.
            if (command.getCommandType() == Command.OK) {
                String string = textBox.getString();
                TextStyle item = (TextItem) items.elementAt(selectedIndex);
                item.caption = string;
                textBox = null;
                refreshItem(item);
                item.icon.setFrame(1);
                host.refreshCanvas();
                return;
            }
            // Back discards the typed text; nulling textBox makes the next edit build a new box.
            if (command.getCommandType() == Command.BACK) {
                host.refreshCanvas();
                textBox = null;
                return;
            }
        } else if (displayable instanceof List) {
            // Picking an entry in the implicit list copies its label into the ChoiceItem at
            // selectedIndex and redraws it highlighted.
            if (command.equals(List.SELECT_COMMAND)) {
                int selected = listView.getSelectedIndex();
                ChoiceItem choice = (ChoiceItem) items.elementAt(selectedIndex);
                choice.caption = choice.getChoice(selected);
                refreshItem(choice);
                choice.icon.setFrame(1);
                host.refreshCanvas();
                return;
            }
            if (command.getCommandType() == Command.BACK) {
                host.refreshCanvas();
            }
        }
    }

    /**
     * Draws one wrapped line whose segments are separated by '|', switching
     * color and font per segment and recording link areas.
     */
    private void wrapText(String text, Font font, int x, int y, int pageY, Graphics g, int maxWidth, TextStyle info) {
        // Draws one wrapped line whose segments each end in '|'. endX tracks the absolute x and
        // runWidth the current segment's width, so each segment starts at endX - runWidth. Example
        // with x 10 and 5-pixel characters, "ab|cd|": "ab" is drawn at 10 and "cd" at 25, since
        // the '|' width is counted as the gap.
        char[] chars = text.toCharArray();
        int start = 0;
        int runWidth = 0;
        int endX = x;
        int segment = 0;
        int wrapped = 0;
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            runWidth += font.charWidth(ch);
            endX += font.charWidth(ch);
            // At a separator the finished segment is drawn, its area is recorded if it has a link,
            // and the font and color switch to the next segment when one exists.
            if (ch == '|') {
                String part = new String(chars, start, i - start);
                g.drawString(part, endX - runWidth, y, Graphics.LEFT | Graphics.TOP);
                // Each recorded area holds the page y, the left and right x and the segment index,
                // and its target is added to linkTargets at the same time.
                if (info.getEntry(segment) != null) {
                    int left = endX - runWidth;
                    info.addRecord(pageY, left, g.getFont().stringWidth(part) + left, segment);
                    linkTargets.addElement(info.getEntry(segment));
                }
                segment++;
                if (segment < info.entries.size()) {
                    String link = info.getEntry(segment);
                    applyTextColor(g, info.parseHexAt(segment), link);
                    g.setFont(info.getFontAt(segment));
                }
                start = i + 1;
                runWidth = 0;
                // The loop's i++ moves on to the next segment's first character.
                i = start - 1;
            } else if (runWidth >= maxWidth && i > 0) {
                // Once the running width reaches maxWidth, the whole line is drawn at x in one
                // piece (without its last character when it contains a separator) and the final
                // tail draw is skipped.
                String part = text;
                if (text.indexOf("|") != -1) {
                    part = text.substring(0, text.length() - 1);
                }
                g.drawString(part, x, y, Graphics.LEFT | Graphics.TOP);
                start = i + 1;
                runWidth = 0;
                i = start;
                wrapped = 1;
            }
        }
        // If the width limit was never hit, whatever follows the last separator is drawn; for
        // lines ending in '|' that is an empty string.
        if (wrapped == 0) {
            g.drawString(new String(chars, start, chars.length - start), endX - runWidth + x, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    // links are drawn in blue, other text in its own color
    private static void applyTextColor(Graphics g, int color, String link) {
        // Link segments are always drawn blue, whatever their own color is.
        if (link != null) {
            g.setColor(AppConstants.colorBlue);
            return;
        }
        g.setColor(color);
    }
    
    /**
     * Returns the text field at the given item index.
     *
     * @param itemIndex the zero-based item index
     * @return the text item
     */
    public final TextItem getTextItem(int itemIndex) {
        // The cast throws ClassCastException when the item at that index is not a TextItem.
        return (TextItem) items.elementAt(itemIndex);
    }

    /**
     * Returns the check box at the given item index.
     *
     * @param itemIndex the zero-based item index
     * @return the check item
     */
    public final CheckItem getImageItem(int itemIndex) {
        // The cast throws ClassCastException when the item at that index is not a CheckItem.
        return (CheckItem) items.elementAt(itemIndex);
    }
    public final TextStyle getItem(int itemIndex) {       
        return (TextStyle) items.elementAt(itemIndex);
    }
    
    private String fitText(Font font, String unTruncatedField) {
		 // The limit is 25 times the width of "y"; with a 6-pixel "y", strings wider than 150
		 // pixels are cut to fit and end in "...", and shorter ones are returned unchanged.
		 int flowCount = font.stringWidth("y")*25;//width of 25 characters in pixels
          String truncatedStr = "";
          if (font.stringWidth(unTruncatedField) > flowCount) {
              truncatedStr = AppController
                              .fitToWidth(
                            		  font,
                            		  unTruncatedField,
                            		  flowCount, "...");
          } else {
              truncatedStr = unTruncatedField;
          }

          return truncatedStr;
	}

    /**
     * Focuses the item at the given index and moves the cursor onto it.
     *
     * @param index the zero-based item index
     */
    public final void setSelectedIndex(int index) {
        // The cursor jumps to the item's top-left corner and scrollIndex follows. The content is
        // not scrolled, and the collision check then re-highlights whatever lies under the cursor.
        this.selectedIndex = index;
        scrollIndex = index;
        TextStyle item = (TextStyle) items.elementAt(index);
        cursor.icon.setPosition(item.icon.getX(), item.icon.getY());
        activateCurrentCheck();
    }

    private void clearItems() {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            // The loop always takes element 0, so it runs exactly the original size times while
            // the vector shrinks.
            TextStyle item = (TextStyle) items.elementAt(0);
            item.reset();
            items.removeElementAt(0);
        }
        linkTargets.removeAllElements();
        linkAreas.removeAllElements();
        if (formFields != null) {
            formFields.clear();
            formFields = null;
        }
    }

    	/** The rendered page image cached on screen for repeated paints. */
        public Image pageImage;
        /** Horizontal scroll offset applied to the form content. */
        public int scrollX = 0;
        /** Vertical scroll offset applied to the form content. */
        public int scrollY = 0;
        /** Link areas of the page text and their link targets. */
         public Vector linkAreas = new Vector();
        /**
         * Targets for linkAreas, stored at the same indexes; an entry here belongs to the area at
         * the same position.
         */
        public Vector linkTargets = new Vector();
        /** Controls whether a link bounding box should be highlighted. */
        public boolean hasHighlight = false;
        /**
         * Bounds of the highlighted link in screen space with scrolling applied; paintPage adds
         * padding to x.
         */
        public int highlightLeft = 0;
        public int highlightTop = 0;
        public int highlightRight = 0;
        public int highlightBottom = 0;
        /**
         * Inline text buffered from "text" elements, each value followed by '|'; it is laid out
         * when a block element or the end of the page arrives.
         */
        public String pendingText = "";
        /**
         * Hex color strings of buffered segments; only segments with a color attribute add one, so
         * this can be shorter than the segment count.
         */
        public Vector pendingColors = new Vector();
        /**
         * Number of segments buffered in pendingText, passed to addParsedText as its count.
         */
        public int pendingLinkCount = 0;
        //hidden form fields
        public Hashtable formFields = null;
        //link, style and size of each pending text segment
        public StringBuffer textBuffer = new StringBuffer();
        /**
         * Height of the last image sprite, which breakLine adds when imageFix is set.
         */
        public int imageHeight;
        /**
         * Set after an image so the next breakLine moves below it; most other elements clear it.
         */
        public boolean imageFix = false;

    /**
     * Clears the current content and loads a new page from the provided XML bytes.
     *
     * @param responseData XML page data returned by the server
     */
    public final void loadPage(byte[] responseData) {
        // dispose empties the items, link vectors and hidden fields before the new page is parsed;
        // the hidden-field table is then recreated because dispose nulled it.
        this.dispose();
        this.header = "YehBA* Browser";
        backLabel = "Exit";
        this.showChrome = false;
        if (formFields==null){
        	formFields = new Hashtable();
        }
        offlineMode = true;
        // Parse failures are printed; whatever was laid out before the failure stays on the page.
        try {
            this.parseDocument(responseData);
           
        } catch (IOException ioex) {
            ioex.printStackTrace();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    private void parseDocument(byte[] responseData) throws Exception,
            IOException {
        // The bytes are decoded with the platform's default character encoding.
        this.sourceBuffer = new StringBuffer(new String(responseData));
        this.parseNextTag();
        // Elements are handled while the last parsed tag is named "element"; parseNextTag leaves
        // the name empty when no further tag is found, which ends the loop.
        while (elementName.equals("element")) {

            FormData nextSob = this.nextElement();
            if (nextSob != null) {
                processElement(nextSob);
            }
            // The wait message is redrawn after each element, so long pages keep showing progress.
            host.chatCanvas.showWait("Page loading");
            this.parseNextTag();
        }
        
        //some text buffered before already
        if (!pendingText.equals("")){
        	//layout text and clear buffer
        	addParsedText(pendingText, textBuffer.toString(), pendingLinkCount, pendingColors);
        	// Text still buffered at the end is laid out as a final block.
        	resetInline();
        }
        clearParseState();
        
    }

    private void processElement(FormData nextElement) {
        // Dispatches on substrings of the type attribute, so the order of tests matters:
        // "textfield" contains "text" and must be tested first. Text before a text field, combo or
        // check box becomes its title; buttons, uploads, images, line breaks and rules first lay
        // out the buffered text as a block.
        String showImg = LoginController.getInstance().loadImages;
        String type = nextElement.type;
        Hashtable hashtable = nextElement.attrs;
        if (type.indexOf("textfield") != -1) {     
        	breakLine();
        	imageFix = false;
        	TextItem field = null;
            int val = 0;
            // The buffered pending text becomes the field title.
            field  = buildTextItem(hashtable,pendingText);
            String temp = (String) hashtable.get("color");
            if (temp != null) {
                // Color attributes are read after the first 'x' as base 16, so "0x1A2B3C" parses
                // the digits "1A2B3C".
                temp = temp.substring(temp.indexOf("x") + 1, temp.length());
                val = Integer.parseInt(temp, 16);
            }
            field.lastValue = val;
            field.prefix = (String)hashtable.get("id");// for form submission
           addItem(field);
           resetInline();
			
        } else if (type.indexOf("combo") != -1) {
            breakLine();
            imageFix = false;
            int val = 0;
            ChoiceItem cbItem = buildComboItem(hashtable);
            String fieldName = (String) hashtable.get("id");
            //title comes from the preceding text
            String comboTitle = null;
             // The combo's title is the buffered text that came before it.
             comboTitle = pendingText; 
            cbItem.title = comboTitle;
            String temp = (String) hashtable.get("color");
            if (temp != null) {
                temp = temp.substring(temp.indexOf("x") + 1, temp.length());
                val = Integer.parseInt(temp, 16);
            }
            cbItem.lastValue = val;
            addItem(cbItem);
            resetInline();
			
        } else if (type.indexOf("button") != -1) {
            breakLine();
            imageFix = false;
            if (!pendingText.equals("")){
            	//layout text and clear buffer
            	addParsedText(pendingText, textBuffer.toString(), pendingLinkCount, pendingColors);
            	resetInline();
            }
            
            // Button labels are padded with a space on each side, and a missing method defaults to
            // "get".
            String title = " "+(String) hashtable.get("value")+" ";
            String link = (String) hashtable.get("link");
            String method = (String) hashtable.get("method");
            	
            if (method==null)
            	method = "get";
            this.addButton(title,link,method);
            
		} else if (type.indexOf("imageupload") != -1) {
            breakLine();
            imageFix = false;
            if (!pendingText.equals("")){
            	//layout text and clear buffer
            	addParsedText(pendingText, textBuffer.toString(), pendingLinkCount, pendingColors);
            	resetInline();
            }
          	String fieldName = (String) hashtable.get("id");
        	this.addImageUpload(fieldName);
            
		} else if (type.indexOf("img") != -1) {
		  // Images are handled only when the login settings' loadImages equals "true"; otherwise
		  // the element is skipped entirely.
		  if (showImg.equals("true")){
			imageFix = true;
            if (!pendingText.equals("")){
            	//layout text and clear buffer
            	addParsedText(pendingText, textBuffer.toString(), pendingLinkCount, pendingColors);
            	resetInline();
            }
            addItem(buildImageItem(hashtable));
			resetInline();
		   }
		} else if (type.indexOf("text") != -1) {
        	// text is buffered and laid out with the next block element
        	imageFix = false;
        	if (textBuffer==null)
        		textBuffer = new StringBuffer();
        	// Each text element adds a link|style|size| triple to textBuffer, with empty strings
        	// for a missing link or style and "small" for a missing size.
        	String link = null;
        	link = (String) hashtable.get("link");
        	if (link==null)
        		textBuffer.append("");
        	else
        		textBuffer.append(link);
            textBuffer.append("|");
            String font = null; 
            font = (String) hashtable.get("style"); 
            if (font==null)
            	textBuffer.append("");
            else
            	textBuffer.append(font); 
            textBuffer.append("|");          
            String weight = null;
            weight = (String) hashtable.get("size");
            if (weight==null)
            	textBuffer.append("small");
            else
            	textBuffer.append(weight);
            textBuffer.append("|");
            String colorCode = null;
            colorCode = (String) hashtable.get("color");
            if (colorCode!=null){
	             colorCode = colorCode.substring(
	            		 colorCode.indexOf("x") + 1, colorCode.length());
	             pendingColors.addElement(colorCode);
            }
            String newTitle = (String) hashtable.get("value");
            String align = (String) hashtable.get("align");
            // '|' in the value becomes '-' so the separator stays unambiguous; for example "a|b"
            // is buffered as "a-b|".
            pendingText +=newTitle.replace('|', '-')+"|";
            pendingLinkCount++;
            
        } else if (type.indexOf("check") != -1) {
        	breakLine();
        	imageFix = false;
			String fieldName = (String) hashtable.get("value");
			String checkname = (String) hashtable.get("id");
			boolean checked = false;
			String temp = (String) hashtable.get("checked");
			// Only a value equal to "true", in any case, checks the box.
			if (temp != null && temp.toLowerCase().equals("true")) {
				checked = true;
			} else if (temp == null) {
				checked = false;
			}
			this.addCheckbox(checkname, pendingText, fieldName, checked);
			resetInline();
			
		} else if (type.indexOf("hidden") != -1) {
            breakLine();
            String key = (String)hashtable.get("id");
            String value = (String)hashtable.get("value");
			// Hidden values go into formFields, which must exist; loadPage makes sure it does. A
			// repeated id overwrites the earlier value.
			formFields.put(key, value);
					
        } else if (type.indexOf("br") != -1) {
        	breakLine();
        	imageFix = false;
            //layout text and clear buffer
            if (!pendingText.equals("")){
            	addParsedText(pendingText, textBuffer.toString(), pendingLinkCount, pendingColors);
            	resetInline();
            }
        
        }
             else if (type.indexOf("bgcolor") != -1) {
          String color =(String) hashtable.get("value");
          if (color!=null){
        	  color = color.toLowerCase();
        	  // The new background affects only what is drawn afterwards; pieces already rendered
        	  // keep their old color.
        	  background = Integer.parseInt(
                 		color.substring(
                 				color.indexOf("x") + 1, color.length()),16);
          
          }
        }// end of bgcolor
        
         else if (type.indexOf("hr") != -1) {
            // horizontal rule
        	breakLine();
        	imageFix = false;
            if (!pendingText.equals("")){
            	//layout text and clear buffer
            	addParsedText(pendingText, textBuffer.toString(), pendingLinkCount, pendingColors);
            	resetInline();
            }
            // The rule strip is one line tall, so contentHeight moves by lineHeight to stay level
            // with pageImage.
            addRule();
            contentHeight += lineHeight;
            lineX = padding;
         }// end of hr
        
        // The element's attributes are cleared and released once handled.
        nextElement.attrs.clear();
        nextElement.clear();

    }// eof process element
    
    
    /**
     * Either drops below the last image (imageFix) or adds a 2-pixel gap, in both cases moving
     * contentHeight and pageImage together. imageFix is not cleared here; callers do that.
     */
    private void breakLine(){
    	// after an image the next line starts below it
    	if (imageFix){
    		lineX = padding;
            contentHeight += imageHeight;
            addSpacer(imageHeight);	
    		return;
    	}
    	contentHeight += 2;
        addSpacer(2);
    }
    
    /**
     * Clears the buffered inline text so the next block starts from a clean state.
     */
    private void resetInline() {
        // textBuffer is set to null; the next "text" element creates a new one.
        pendingText = "";
        pendingColors.removeAllElements();
        pendingLinkCount = 0;
        textBuffer = null;
    }
    
    /**
     * Finds the link of the given text item whose area contains the supplied point.
     *
     * @param cursorX the x coordinate
     * @param cursorY the y coordinate
     * @param current the text item being hit-tested
     * @return the matching link URL, or {@code null} when no link is found
     */
    private static String findLinkInArea(int cursorX, int cursorY, TextStyle current) {
        // Each record holds four delimited numbers in the order addRecord received them: page y,
        // left x, right x, segment index. The vertical bounds come from the item's current sprite,
        // not from the record. No break is taken, so the last matching record wins.
        String matchedEntry = null;
        Vector tk = current.records;
        if (tk != null) {
            DelimitedReader rdr = new DelimitedReader();
            for (int counter=0; counter<tk.size();counter++){
            	String entry = (String) tk.elementAt(counter);
            	// The reader keeps its offset between fields, so it must be reset before each new
            	// record.
            	rdr.reset();//must reset offset
          	  	String temp = null;
          	  	temp = DelimitedReader.nextField(rdr,entry);
          	  	int b = Integer.parseInt(temp);
            	
            	temp = DelimitedReader.nextField(rdr,entry);
      		    int x1 = Integer.parseInt(temp);
      		    temp = DelimitedReader.nextField(rdr,entry);
      		    int x2 = Integer.parseInt(temp);
                temp = DelimitedReader.nextField(rdr,entry);
                int newCounter =Integer.parseInt(temp);
                // The sprite's y already includes scrolling, so no scroll offset is added here.
                int y1 = current.icon.getY();
      		    int y2 = current.icon.getY() + current.icon.getHeight();
      		    //check if point is inside the bounds
                if (cursorY >= y1 && cursorY <= y2 && x1 <= cursorX && cursorX <= x2) {
      		    	matchedEntry = current.getEntry(newCounter);
      		    }
            }
        }
        return matchedEntry;
    }

    /**
     * Finds the first link area of the page text that contains the supplied
     * point and highlights it.
     *
     * @param x the x coordinate
     * @param y the y coordinate
     * @return the matched link URL, or {@code null} when no link is hit
     */
    private String findLinkAtPoint(int x, int y) {
        // Areas are stored in page coordinates from layout time; adding scrollX and scrollY turns
        // them into screen coordinates. Each band is one body-font line tall. Example: a record at
        // y 60 with scrollY -32 covers y 28 to 28 plus the font height.
        String matchedEntry = null;
        int index = 0;
        DelimitedReader rdr = new DelimitedReader();
      
        while (index < linkAreas.size()) {
            String entry = (String) linkAreas.elementAt(index);
            rdr.reset();//must reset offset
      	  	int y1 = Integer.parseInt(DelimitedReader.nextField(rdr,entry));
      		int x1 = Integer.parseInt(DelimitedReader.nextField(rdr,entry));
      		int x2 = Integer.parseInt(DelimitedReader.nextField(rdr,entry));
            int newCounter =Integer.parseInt(DelimitedReader.nextField(rdr,entry));
  		    int y2 = y1 + BaseCanvas.bodyFont.getHeight() ;
  		    y1 +=this.scrollY;
  		    y2 +=this.scrollY;
  		    x1+=this.scrollX;
  		    x2 +=this.scrollX;
  		    //check if point is inside the bounds
            if (y >= y1 && y <= y2 && x1 <= x && x <= x2) {
            	// The first matching area wins; its target, taken from the same index, also sets
            	// the highlight box that paintPage draws.
            	matchedEntry = (String) linkTargets.elementAt(index);
  		    	if (matchedEntry!=null){
  		    		this.hasHighlight = true;
  		    		this.highlightLeft = x1;
  		    		this.highlightRight = x2;
  		    		this.highlightTop = y1;
  		    		this.highlightBottom = y2;
  		    	}
  		    	break;
  		    }
        	++index;
        }
        return matchedEntry;
    }

    /**
     * Updates the cursor frame depending on whether a link is under it.
     */
    private void updateCursor() {
		// Item links are checked first when the cursor touches an item; otherwise the page-text
		// links are searched.
		int cursorY = this.cursor.icon.getY();
		int cursorX = this.cursor.icon.getX();
		String matchedEntry = null;
		if (activateCurrentCheck()) {
			matchedEntry = findLinkInArea(cursorX, cursorY, (TextStyle) this.items
					.elementAt(this.selectedIndex));
		} else {
			matchedEntry = findLinkAtPoint(cursorX, cursorY);
		}
		// frame 3 marks a link under the cursor, frame 2 is the plain cursor
		if (matchedEntry != null) {
			this.cursor.icon.setFrame(3);
		} else {
			this.cursor.icon.setFrame(2);
			this.hasHighlight = false;
		}
	}

	/**
     * Builds the request parameters from the form controls and opens or posts the target.
     */
    private void navigate(String url, boolean submit, Hashtable hidden, String method) {
		// For a submit, collects each control's value under its prefix: TextItem caption,
		// ChoiceItem selected value, CheckItem "true" or "false". The hidden fields follow, and
		// COUNT counts every parameter added. A GET sends url?query; any other method posts to the
		// bare url with the query passed separately.
		String url1 = url;
		String imgUrl = null;
		int COUNT = 0;
		String queryString = null;
		if (submit) {
			RequestParams rqParam = new RequestParams();
			String value = null;
			for (int index = 0; index < items.size(); ++index) {
				TextStyle item = (TextStyle) this.items.elementAt(index);
				if (item instanceof TextItem) {
					value = item.getCaption();
					rqParam.add(item.prefix, value);
					COUNT++;

				} else if (item instanceof ChoiceItem) {
					ChoiceItem cItem = (ChoiceItem) item;
					value = cItem.getSelectedValue();
					rqParam.add(item.prefix, value);
					COUNT++;
				
				} else if (item instanceof CheckItem) {
					CheckItem cItem = (CheckItem) item;
					value = cItem.checked + "";
					rqParam.add(item.prefix, value);
					COUNT++;

				} else if (item.scale==4){
					// A scale-4 item contributes only its field name; its data is the photo bytes
					// added at post time.
					imgUrl = item.prefix;
				}
			}

			// hidden fields
			if (hidden != null) {
				// Hidden fields are added in Hashtable enumeration order, which need not match the
				// page order.
				Enumeration keys = hidden.keys();
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					value = (String) hidden.get(key);
					rqParam.add(key, value);
					COUNT++;

				}
			}

			url1 += "?" + rqParam.query;
			queryString = rqParam.query;

			rqParam = null;
		}// end of submit check
		// This page and any transient screens are dropped before the request, including the case
		// where the post ends in the missing-picture alert.
		host.screens.remove("BROWSERPAGE");
		host.clearTransientScreens();
		// Only the exact string "get" opens the page directly; any other method takes the post
		// path.
		if (method.equals("get")) {
			AppSettings settings = LoginController.getInstance();
			settings.openPage(url1);
		} else {
			try {
				// With an upload field, COUNT includes the image, and the body is the field name,
				// '=' and the raw photo bytes. The shared bytes are cleared after sending; without
				// them only an alert is shown and nothing is posted.
				if (imgUrl!=null){
					COUNT++;
					//the picked photo bytes are sent with the form
					if (host.sharedPhotoBytes!=null){
						String imgStr = imgUrl+"=";
						ByteArrayOutputStream bs1 = new ByteArrayOutputStream();
						bs1.write(imgStr.getBytes());
						bs1.write(host.sharedPhotoBytes);
						bs1.flush();
						AppSettings settings = LoginController.getInstance();
						settings.postForm(url, COUNT, bs1.toByteArray(),
								queryString);
						bs1.close();
						host.sharedPhotoBytes = null;
					}
					else{
						host.pushCommand(
								"ALERT",
								"DIALOG",
								"You must upload a picture before you submit",
								"");
					}
					
				}
				else{
					// Forms without an upload field post the collected query with no body bytes.
					AppSettings settings = LoginController.getInstance();
					settings.postForm(url, COUNT, null, queryString);
				}

			} catch (IOException ioex) {
				ioex.printStackTrace();

			} catch (Exception exception) {
				exception.printStackTrace();

			}
		}

	}

    /**
     * Attributes of a parsed element
     */
    private final static class FormData {
        /**
         * Attribute name to value map for one element; clear() nulls it, so a FormData cannot be
         * used after clear().
         */
        public Hashtable attrs;
        /**
         * The type attribute's value with its attribute position appended, for example "text0";
         * processElement matches it with indexOf, so the suffix does not matter.
         */
        public String type = null;

        FormData() {
            this.attrs = new Hashtable();
        }

        /**
         * Stores or updates an attribute value on the parsed node.
         *
         * @param key the attribute name
         * @param value the attribute value
         */
        public final void setAttr(String key, String value) {
            this.attrs.put(key, value);
        }

        /**
         * Clears and releases the attributes.
         */
        public final void clear() {
            this.attrs.clear();

            this.attrs = null;

        }

    }

    /** The page source being parsed. */
    public StringBuffer sourceBuffer;

    /**
     * Offset markers.
     */
    public int parseOffset = 0, elementEnd = 0;

    /** 
     * Name and attributes of the last parsed tag. 
     */
    public String elementName = "";
    /**
     * Parallel lists of the last tag's attribute names and values, kept at the same indexes.
     */
    public Vector attrNames = new Vector();
    public Vector attrValues = new Vector();
    
    /**
     * Resets the parser's cached attributes to an empty state.
     */
    private void clearParseState() {
        this.attrNames.removeAllElements();
        this.attrValues.removeAllElements();
    }

    /**
     * Parses the next tag of the page source and collects its attributes.
     *
     * @return {@code true} when a tag was found
     */
    private boolean parseNextTag() {
        // reset fields
        this.clearParseState();

        // Each call rebuilds the string and cuts it at the first "<element", so parseOffset and
        // elementEnd always refer to that same trimmed text.
        String src = this.sourceBuffer.toString();
        String xmlHeader = "<element";
        int offset = 0;
        src = src.substring(src.indexOf(xmlHeader));

        this.elementName = "";
        boolean end = false;
        int searchend = 0;
        // The search starts at parseOffset, the end marker of the previous element. For a
        // self-closing tag that is its "/>", so the next '<' found is the following tag.
        offset = src.indexOf("<", this.parseOffset);
        end = offset != -1;

        if (end && (searchend = src.indexOf(">", offset)) != -1) {
                // Parse out the tagname after the "<" char
                int firstSpace = src.indexOf(" ", offset);
                // The tag name runs up to the first space or to '>', whichever comes first.
                if (firstSpace != -1 && firstSpace < searchend) {
                    this.elementName = src.substring(offset + 1, firstSpace);
                } else {
                    this.elementName = src.substring(offset + 1, searchend);
                }

                // The end is the matching closing tag, or else the next "/>" after the tag start;
                // with neither, the result is false but parsing of attributes still continues.
                this.elementEnd = src.indexOf("</" + this.elementName + ">",
                        offset);
                if (this.elementEnd == -1) {
                    // try a self-closing tag
                    this.elementEnd = src.indexOf("/>", offset);

                    if (this.elementEnd == -1) {
                        end = false;
                    }
                }
                // Store what was last examined.
                this.parseOffset = this.elementEnd;

                // Attributes start after the first space following '<'. parseDocument checks
                // elementName rather than this method's return value.
                offset = src.indexOf(" ", offset);
                do {
                    if (offset == -1) {
                        return end;
                    }
                    offset++; // skip the space character.
                    int equalsIndex = src.indexOf("=", offset);

                    String nm = "";
                    String vl = "";
                    int vlEnd = -1;
                    if (equalsIndex != -1) {
                        nm = src.substring(offset, equalsIndex);
                        // The value is assumed to be quoted right after '=' and runs to the next
                        // '"'. For example, type="text" gives the name "type" and the value
                        // "text".
                        if ((vlEnd = src.indexOf("\"", equalsIndex + 2)) != -1) {
                            vl = src.substring(equalsIndex + 2, vlEnd);
                        }
                    }
                    // Entities are decoded with &amp; first, so "&amp;lt;" becomes "&lt;" and then
                    // "<". Attributes with an empty name are dropped.
                    if (nm.length() > 0) {
                    	//unescape entities
                    	if(vl.indexOf("&amp;")!=-1)
                    		vl = YBMidlet.replace(vl,"&amp;", "&");
                    	if(vl.indexOf("&quot;")!=-1)
                    		vl = YBMidlet.replace(vl,"&quot;", "\"".toString());
                    	if(vl.indexOf("&apos;")!=-1)
                    		vl = YBMidlet.replace(vl,"&apos;", "'");
                    	if(vl.indexOf("&lt;")!=-1)
                    		vl = YBMidlet.replace(vl,"&lt;", "<");
                    	if(vl.indexOf("&gt;")!=-1)
                    		vl = YBMidlet.replace(vl,"&gt;", ">");
                        this.attrNames.addElement(nm);
                        this.attrValues.addElement(vl);
                    }

                    // The next attribute is searched from the closing quote, so spaces inside a
                    // value do not split it; the loop ends once no space is left before
                    // elementEnd.
                    if (vlEnd != -1) {
                        offset = src.indexOf(" ", vlEnd);
                    } else {
                        offset = -1;
                    }
                } while (offset < this.elementEnd);
        }
        return end;
    }

    /**
     * Returns the number of attributes captured for the most recently parsed
     * tag.
     *
     * @return the cached attribute count
     */
    private int countElements() {

        return this.attrNames.size();

    }

    /**
     * Retrieves the parsed names of the last tag
     *
     * @param i The zero-based position of the attribute name to
     *            retrieve.
     * @return the cached attribute name at the given position
     */
    private String getAttrName(int i) {

        return (String) this.attrNames.elementAt(i);

    }

    /**
     * Retrieves the parsed values of the last tag
     *
     * @param i The zero-based position of the attribute value to
     *            retrieve.
     * @return the cached attribute value at the given position
     */
    private String getAttrValue(int i) {
        return (String) this.attrValues.elementAt(i);
    }

    private FormData nextElement() {
        FormData nextElement = null;

        // countElements is a Vector size and never -1, so a FormData is always returned, possibly
        // with no attributes.
        if (this.countElements() != -1) {
                nextElement = new FormData();

                for (int counter = 0; counter < this.countElements(); ++counter) {
                    String nm = this.getAttrName(counter);
                    String val = this.getAttrValue(counter);

                    if (nm.length() > 0) {
                        nextElement.setAttr(nm, val);
                        if (nm.equals("type")) {
                            // The attribute position is appended to the type value.
                            nextElement.type = val + counter;
                        }
                    }
                }// for loop
        }
        return nextElement;

    }

    /**
     * Returns the numeric flag value represented by the supplied string.
     *
     * @param data the string value to interpret
     * @return {@code TextField.PASSWORD} for {@code true}; otherwise {@code 0}
     */
    private static int parseFlag(String data) {
        int retval = 0;
        if (data == null) {
            return retval;
        }

        if (data.toLowerCase().equals("true")) {
            retval = TextField.PASSWORD;
        }

        return retval;
    }

    /**
     * Builds an image item for a parsed page image, fetching the image through
     * the image server.
     *
     * @param hashtable the attribute map describing the image element
     * @return the created image item
     */
    private static ImageItem buildImageItem(Hashtable hashtable) {
        String name = null, src = null;
        int imageSize = 0;
        RequestParams rqParams = new RequestParams();
    	ImageItem imgcontainer = new ImageItem();
        // Both the requested height and width are three times the alt height.
        imageSize = imgcontainer.getAltHeight()*3;
        name = ((String) hashtable.get("alt"));
        String link = ((String) hashtable.get("link"));
        String url = ((String) hashtable.get("url"));
        String align = ((String) hashtable.get("align"));

        // Only an element with a url attribute sends a request; the image server is asked with the
        // address and the requested size.
        if (url != null) {
            src = url;
            imgcontainer.src = src;
            rqParams.add("URL", url);
            rqParams.add("height", imageSize);
            rqParams.add("width", imageSize);
            String baseUrl = "http://imagehost.example:80/ImageManager/ImageManagerServlet";
            
            YBMidlet.httpPostImage(baseUrl, rqParams.query);
            
        }
        Image dImage = null;
        // Whatever bytes YBMidlet.imgbytefrmPage holds after the request are decoded into the
        // image. When it is null the image stays null and renderImage draws the broken-image
        // placeholder.
        if (YBMidlet.imgbytefrmPage!=null){
        	dImage = Image.createImage(YBMidlet.imgbytefrmPage, 0, YBMidlet.imgbytefrmPage.length);
        }
        imgcontainer.image = dImage;
        
        if (align!=null)
        	imgcontainer.align = align;
        
        if (link!=null)
        	imgcontainer.current = link;

        // The shared bytes are cleared so the next image element cannot reuse them.
        YBMidlet.imgbytefrmPage = null;
        return imgcontainer;
    }

    /**
     * Builds a combo-box item from the provided attributes.
     *
     * @param hashtable the attribute map describing the combo item
     * @return the created combo-box item
     */
    private static ChoiceItem buildComboItem(Hashtable hashtable) {
         ChoiceItem cbx = new ChoiceItem("",true);
         // combo_list starts with a count followed by that many value and label pairs; for count 2
         // with fields v1, L1, v2, L2, the choices are L1 and L2 with values v1 and v2.
         String comboListVals = (String)hashtable.get("combo_list");
         int number = 1;
         
      	DelimitedReader rdr = new DelimitedReader();
      	String token = null;
      	token = DelimitedReader.nextField(rdr,comboListVals);
        number = Integer.parseInt(token);
        String value;
      
    	for (int i=0;i<number;i++){
    		value = DelimitedReader.nextField(rdr,comboListVals);
    		token = DelimitedReader.nextField(rdr,comboListVals);
    		cbx.addChoice(token);
    		cbx.addValue(value);
    	}
       String currentVal = "";
       currentVal = (String) hashtable.get("selectedItem");
       // The caption always starts at the first choice's label.
       cbx.caption = cbx.getChoice(0);
       cbx.prefix = (String)hashtable.get("id");
    		rdr.reset();
        
        return cbx;
    }

    /**
     * Builds a text input item from the provided attributes.
     *
     * @param hashtable the attribute map describing the field
     * @param title the title to display on the field
     * @return the created text item
     */
    private TextItem buildTextItem(Hashtable hashtable,String title) {
    	TextItem textContainer = null;
    	String caption = title;
        String password = null;
        // A password attribute of "true" makes the field PASSWORD; a missing value defaults to "",
        // and the field is editable unless editable is "false".
        password = (String) hashtable.get("password");
        int constraint = parseFlag(password);
        
        String defaultVal = (String) hashtable.get("value");
        if (defaultVal == null) { 
            defaultVal = "";
        }
        String editable = (String) hashtable.get("editable");
        boolean editableFlag = true;
        if (editable != null && editable.toLowerCase().equals("false")) {
            editableFlag = false;
        }
         // The field is always created with required set to false.
         textContainer = new TextItem(caption,
                defaultVal, constraint,editableFlag,false);
        return textContainer;

    }
  
}
