/*
 * Starts the application and provides static helpers for the user interface. On the first start,
 * while the login controller is not connected, it shows a splash screen, initializes the
 * background worker and preference store, loads settings, starts the worker thread, builds the
 * controller screens and pushes either a relogin dialog or the first-time wizard. The helpers
 * format chat lines and swap smiley keys for markers, wrap text to pixel widths, fetch a resized
 * image over HTTP POST, scale images, pick fonts from preferences, send a shared photo and draw
 * gradients and alpha masks. httpPostImage stores its result in the static imgbytefrmPage, which
 * getImagefrmUrl returns once the post finishes.
 */
package org.d3s.ybjava.midlet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.AppConstants;
import unnamed.AccountManager;
import unnamed.RequestParams;
import unnamed.SplashCanvas;
import unnamed.BackgroundWorker;
import unnamed.AppController;
import unnamed.AppSettings;
import unnamed.PreferenceStore;
import unnamed.LoginController;
import unnamed.BaseCanvas;
import unnamed.Contact;

public class YBMidlet extends MIDlet {
	
	/**
	 * When true, the next startApp call shows the roster again and refreshes the canvas, then
	 * clears the flag; nothing in this file sets it to true.
	 */
	public static boolean isMiminize=false;
    /**
     * Holds the body of the last successful httpPostImage call, or null; each post resets it to
     * null first.
     */
    public static byte imgbytefrmPage[]=null;

	public YBMidlet() {
	}
	public void startApp() {
		// The connected flag decides whether full initialization runs, so a later startApp call on
		// a connected session skips the splash and setup.
		LoginController ctrl = LoginController.getInstance();
		
		// Show the splash screen and load everything only when not yet connected.
		if(ctrl.connected==false){
			SplashCanvas splash = new SplashCanvas(); 
			Display.getDisplay(this).setCurrent(splash);
			splash.repaint();
			
			// The worker is initialized here, but its thread is started only after the preferences
			// and settings have been loaded.
			BackgroundWorker.getInstance().init();
			
			try {
				// A preference store failure is only logged, and startup goes on to loadSettings.
				PreferenceStore.getInstance().init();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			ctrl.loadSettings();
			
			(new Thread(BackgroundWorker.getInstance())).start();
		
			try {
				AppController.getInstance().midlet = this;
				AppController controller = AppController.getInstance();
				splash.startLoading();
				controller.init();				
				AppController.getInstance().showRoster();
				AppController.getInstance().refreshCanvas();
				AppSettings.productName = AppConstants.PRODUCT_NAME;
				String lastJid = LoginController.getInstance().user;
				// SMS settings are set up only when the platform reports an SMS service centre
				// property.
				if (System.getProperty("wireless.messaging.sms.smsc")!=null) {
					LoginController.getInstance().initSmsSettings();				
				}
				
				// A non-empty stored user means an earlier login, so the dialog offers to log in
				// again as that user; otherwise the first-time wizard text is shown.
				if (lastJid.length() > 0) {
					AppController.getInstance().pushCommand("DIALOG", 
							"WIZ_ASK_RELOGIN", 
							"Login in now as " + lastJid + "?", "");
				}
				else {
					AppController.getInstance().pushCommand("DIALOG", 
							"WIZ_ASK_FIRST_TIME", 
							AppConstants.STEP1_TEXT, "");
				}
			}
			catch (Exception e) { e.printStackTrace(); }
		}
	    // This check runs whether or not the initialization block above ran.
	    if(isMiminize){
			AppController.getInstance().midlet = this;
			AppController.getInstance().showRoster();
			AppController.getInstance().refreshCanvas();
	    	isMiminize=false;
	    }
	}
	
	public void pauseApp() {
	}
	
	public void destroyApp(boolean conditional) {
		// The connection is closed and the screens torn down before the MIDlet reports itself
		// destroyed.
		LoginController.getInstance().onResumed();
		AppController.getInstance().destroyScreens();	
		notifyDestroyed();
	}
	
	/**
	 * The name shown for the sender is fromAddr up to its first "@" (for example "bob@host" gives
	 * "bob"), replaced by the contact's display name when a contact is found. Lines whose sender
	 * contains the own JID are prefixed with the nickname, or "You" when it is blank, plus ": ".
	 * Other lines become "<name> message", using displayname when isOn is true. Smileys are
	 * substituted last.
	 */
	public static String formatConvMessage(String fromAddr, String message, String displayname,boolean isOn) {
		
		String fromDisplay = fromAddr;
		int pos = fromAddr.indexOf("@");
		if (pos != -1) {
			fromDisplay = fromDisplay.substring(0, pos);
		}
        Contact c = AccountManager.getInstance().findContact(fromAddr);
		if (c != null) {
			fromDisplay = c.getDisplayName();
		}
		String result;
		if(fromAddr.indexOf(LoginController.getInstance().ownJid)!=-1){
	        String ownName=LoginController.getInstance().nickname;
	        if((ownName==null) || ownName.trim().length()==0)
	    	   ownName="You";
	       result = ownName+ ": " + message;
	    }
		else{
			if(isOn)
				result = "<" + displayname + "> " + message;	
			else
			    result = "<" + fromDisplay + "> " + message;
		}
		result = processSmileys(result);
		
		return result;
	}
	
	public static String processSmileys(String str) {
		// Every table entry is applied in order to the whole string, so later keys also see
		// markers inserted by earlier ones.
		int smileySize = AppController.getInstance().smileyTable.size();
		for (int i = 0; i < smileySize; i++ ) {
			String key = AppController.getInstance().getSmileyEntry(i)[0];
			String value = AppController.getInstance().getSmileyEntry(i)[1];
			// Codes below 10 are zero-padded, so "5" gives the marker " <S05} ".
			int iValue = Integer.parseInt(value);
			if (iValue < 10) {
				value = "0" + iValue;
			}
			// Matching ignores case on both the key and the string.
			int start = str.toLowerCase().indexOf(key.toLowerCase());
			while (start != -1) {
				int len = key.length();
				str = str.substring(0, start) + " <S" + value + "} " + 
								str.substring(start + len);
				// The search resumes 7 characters after the match start, which is the length of a
				// marker with a two-digit code, so the inserted marker is not matched again.
				start = str.toLowerCase().indexOf(key.toLowerCase(), start + 7);
			}
		}	
		return str;
	}
	
	public static void httpPostImage(String url,String data){
		HttpConnection c = null;
		DataInputStream is = null;
		OutputStream os = null;
		// A failed post leaves no result, not the previous image.
		imgbytefrmPage = null;
		try {
			c = (HttpConnection)Connector.open(url);
			c.setRequestMethod(HttpConnection.POST);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			os = c.openOutputStream();
			// The upload counter adds the length of the data string.
			LoginController.getInstance().bytesSent += data.length();
			os.write(data.getBytes());
			os.close();
			is = c.openDataInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        int len = (int) c.getLength();
	        LoginController.getInstance().bytesReceived += c.getLength();	
	        // A zero length leaves no result. An unknown length (-1) is read to the end of
	        // the stream; a read whose total differs from a given Content-Length leaves no result.
	        if (len != 0) {	        
		        // The buffer matches the announced length, or is 1024 bytes when the length is
		        // unknown; the loop reads to end of stream in either case.
		        byte[] buf = new byte[len > 0 ? len : 1024];
		        int got = 0;
	
		        while ((got = is.read(buf, 0, buf.length)) != -1) {
		        	baos.write(buf, 0, got);
		        }
		        
		        baos.flush();
		        byte[] imgbuf = baos.toByteArray();
		        if (imgbuf.length == len || len < 0)  {
		        	imgbytefrmPage = imgbuf;
		        }
	        }
			baos.close();
			is.close();
			c.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		catch (OutOfMemoryError e)  {
			BackgroundWorker.getInstance().pause();
			imgbytefrmPage = null;			
			e.printStackTrace();
		}
		// The canvas is repainted whether or not the post succeeded.
		AppController.getInstance().renderCanvas();
	}
	
	/**
	 * Returns the lines of s that fit the given pixel widths: the first line may use
	 * allotedWidthFirstLine and every later line uses allotedWidthOtherLines. A non-positive width
	 * gives an empty vector. A string without newlines that fits is returned as one line. Text
	 * with newlines is split at each '\n', and any piece too wide for the current width goes to
	 * the width-based helper. For example "ab\ncd\n" gives "ab", "cd" and a trailing "".
	 */
	public static Vector wrap(String s, Font f, int allotedWidthFirstLine, int allotedWidthOtherLines)  {
		String newLinesRemovedString = null;
		if (allotedWidthFirstLine <= 0 || allotedWidthOtherLines <= 0) {
			return new Vector();
		}
		
		boolean hasNewLine = s.indexOf('\n') != -1;
		int width = f.stringWidth(s);
		
		if (width <= allotedWidthFirstLine && !hasNewLine) {
			Vector v = new Vector();
			v.addElement(s);
			return v;
		}
		Vector lines = new Vector();
		if(!hasNewLine) {
			wrap(s,f,width,allotedWidthFirstLine,allotedWidthOtherLines,lines);
		}
		else {
			char [] chars = s.toCharArray();
			char prevChar = ' ';
			int lastSeperatorIndex = 0;
			for (int i = 0; i< chars.length; i++) {				
				prevChar = chars[i];
				// The final segment includes the last character unless that character is the
				// newline itself.
				if (prevChar == '\n' || i == (chars.length)-1) {
					String subString = null;
					if (i == (chars.length)-1 && prevChar != '\n') subString = new String(chars,lastSeperatorIndex,(i+1) - lastSeperatorIndex);
					else subString = new String(chars,lastSeperatorIndex,i - lastSeperatorIndex);
					int subStringWidth = f.stringWidth(subString);
					if (subStringWidth <= allotedWidthFirstLine) {
						lines.addElement(subString);
					}
					else {
						wrap(subString,f,subStringWidth,allotedWidthFirstLine,allotedWidthOtherLines,lines);					
					}
					lastSeperatorIndex = i+1;
					// Only the first segment gets the first-line width.
					allotedWidthFirstLine = allotedWidthOtherLines;
				}
			}
			// A string that ends in a newline gets an empty last line.
			if (prevChar == '\n') lines.addElement("");
		}
		return lines;
	}
	
	/**
	 * Greedy wrap that adds up character widths. When the running width reaches the allotted
	 * width, the line breaks at the last space or tab on it, or before the current character if
	 * there is none. The width parameter is not read. Example with 6-pixel characters and 30
	 * pixels allowed: "ab cd" reaches 30 at 'd', so the line breaks after "ab" and 12 pixels carry
	 * over for "cd".
	 */
	public static void wrap(String s, Font f, int width, int allotedWidthFirstLine, int allotedWidthOtherLines, Vector lines) {
		int lineStart = 0;		
		char [] chars = s.toCharArray();
		char prevChar = ' ';
		
		int prevCharWidth = 0;
		
		int lastSeperatorIndex = -1;
		int lastSeperatorWidth = 0;		
			
		int subStringWidth = 0;
		for (int i = 0; i< chars.length; i++) {		
			prevChar = chars[i];
			prevCharWidth = f.charWidth(prevChar);
			subStringWidth += prevCharWidth;	
			
			if (prevChar == '\n') {
				String subString = new String(chars,lineStart,i - lineStart);
				lines.addElement(subString);				
				lineStart = i+1;
				lastSeperatorIndex = -1;
				subStringWidth = 0;		
				allotedWidthFirstLine = allotedWidthOtherLines;
				i = lineStart;
				continue;
			}
			
			// Uses >=, so a line is broken as soon as its width equals the allotted width. The i >
			// 0 test keeps a single character at the start from being split off.
			if (subStringWidth >= allotedWidthFirstLine && i > 0) {
				if (lastSeperatorIndex == -1) {
					// no separator on this line: break the word before the current character
					i--;
					String subString = new String(chars,lineStart,i - lineStart);
					// An empty piece is not added.
					if (subString.equals("") == false) lines.addElement(subString);
					lineStart = i;
					subStringWidth = 0;
				}
				else {
					// Keeps only the width of the characters after the separator. The separator
					// itself is dropped because lineStart skips past it.
					subStringWidth -= lastSeperatorWidth;
					String subString = new String(chars,lineStart,lastSeperatorIndex - lineStart);
					lines.addElement(subString);
					lineStart = lastSeperatorIndex+1;
					lastSeperatorIndex = -1;
				}
				allotedWidthFirstLine = allotedWidthOtherLines;
				continue;
			}
			
			if (prevChar == ' ' || prevChar == '\t') {
				lastSeperatorIndex = i;
				// Records the width up to and including the separator, so only the part after it
				// carries over to the next line.
				lastSeperatorWidth = subStringWidth;
			}
		}
		// Whatever is left after the last break is always added as the final line, even when it is
		// empty.
		String subString = new String(chars,lineStart,chars.length - lineStart);
		lines.addElement(subString);
	}
	
	
   /**
    * Replaces every non-overlapping occurrence of pattern, scanning left to right, and returns s
    * itself when there is none.
    */
   public static String replace(String s, String pattern, String value) {
      StringBuffer res = new StringBuffer();
      int i = 0;
      int j = s.indexOf(pattern, i);
      if (j == -1) {
         return s;
      }
      do {
         res.append(s.substring(i, j)).append(value);
         i = j + pattern.length();
         j = s.indexOf(pattern, i);
      } while (j != -1);
      res.append(s.substring(i));
      return res.toString();
   }

   /**
    * Requests a server-resized copy of the image at urlstr. Sizes with a height above 128 are
    * first cut by 40% using integer arithmetic, and then 10 is taken from both: 200x150 becomes
    * 120x90, so 110 and 80 are sent. Only height decides whether the cut applies. Returns null
    * when the post fails.
    */
   public static byte[] getImagefrmUrl(String urlstr,int height,int width){
	   
	   String imgUrl = urlstr.trim();
	   Runtime.getRuntime().totalMemory();   
	   RequestParams params = new RequestParams();
	   params.add("URL", imgUrl);
	   // shrink large requests by 40%
	   if (height > 128) {
		   height -= height * 40 / 100;
		   width -= width * 40 / 100;
	   }
	   params.add("height", height-10);
	   params.add("width", width-10);
	   httpPostImage("http://imageserver.example:80/YSPImageManager/ImageManagerServlet", params.query);
	   AppController.getInstance().renderCanvas();
	   return imgbytefrmPage;
   }
   
   /**
    * Nearest-neighbour scaling: for each destination pixel the clip is set to 1x1 and the whole
    * source is drawn offset, so that only the chosen source pixel lands there.
    */
   public static Image resize(byte[] imageData, int newWidth, int newHeight) {
	   Image srcImg = Image.createImage(imageData, 0, imageData.length);
	      int srcWidth = srcImg.getWidth();
	      int srcHeight = srcImg.getHeight();
	      Image buffer = Image.createImage(newWidth, newHeight);
	      Graphics g = buffer.getGraphics();
	      for (int y = 0; y < newHeight; y++) {
	         for (int x = 0; x < newWidth; x++) {
	            g.setClip(x, y, 1, 1);
	            // Places source column x*srcWidth/newWidth at destination column x; for example,
	            // 100 scaled to 50 with x = 10 gives dx = -10, so source column 20 shows at column
	            // 10.
	            int dx = x - (x * srcWidth / newWidth);
	            int dy = y - (y * srcHeight / newHeight);
	            g.drawImage(srcImg, dx, dy, Graphics.LEFT | Graphics.TOP);
	         }
	      }
	      // Return an immutable copy of the buffer
	      Image copyBuffer = Image.createImage(buffer);
	      return copyBuffer;
	   }
   public static Font getFontSizeStyle(boolean isPrimary) {
	   // An unrecognized preference keeps this default.
	   Font f = BaseCanvas.smallFont;
	   String prefSize = LoginController.getInstance().chatFontSize;
	   // Primary text uses the chat font preference and other text uses the contact font
	   // preference.
	   if (isPrimary == false) prefSize = LoginController.getInstance().contactFontSize;
	   if (prefSize.equals("small") ) {
		   f = BaseCanvas.smallFont;
		   // Only small non-primary text uses the alternate small font.
		   if (isPrimary == false) f = BaseCanvas.smallFontAlt;
		   
	   } else if (prefSize.equals("medium")) {
		   f = BaseCanvas.mediumFont;
	   } else if (prefSize.equals("large")) {
		   f = BaseCanvas.largeFont;
	   } 

	   return f;
   }
   
	public static void sendImagetoSender(String sender,String imageFormat){
		AppController ctr = AppController.getInstance();
		
		// Without shared photo bytes nothing is sent; a null sender shows a retry alert instead of
		// an upload.
		if(ctr.sharedPhotoBytes != null){
			ctr.chatCanvas.showWait("Sending image");
			String destJid = sender;
			String filename = createfileName(imageFormat);				
			if (destJid != null) {					
				try {
					LoginController.getInstance().uploadFile(destJid, filename, ctr
								.sharedPhotoBytes.length, ctr.sharedPhotoBytes);					
				} catch (IOException e) {
					e.printStackTrace();
				}
						
				} else {
					ctr.pushCommand("ALERT", "", "Please Try again", "");
				}
			}
			// The shared bytes are cleared in every case, including a failed upload.
			ctr.sharedPhotoBytes = null;

	}
	
	/**
	 * Builds "YBJava" + nickname with '.' turned into '0' + month (1-based), day, hour, minute and
	 * second without zero-padding + imageFormat. For example nickname "a.b" at 5 March 14:07:09
	 * with ".jpg" gives "YBJavaa0b351479.jpg". Each part reads the clock through a separate
	 * Calendar.getInstance() call.
	 */
	public static String createfileName(String imageFormat){
		String nick = LoginController.getInstance().nickname;
		nick =nick.replace('.', '0');
		
		String fileName = "YBJava";
		fileName += nick;
		String date = String.valueOf(Calendar.getInstance().get(
				Calendar.MONTH) + 1);
		fileName += date;
		date = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
		fileName += date;
		date = String.valueOf(Calendar.getInstance().get(
				Calendar.HOUR_OF_DAY));
		fileName += date;
		date = String.valueOf(Calendar.getInstance().get(Calendar.MINUTE));
		fileName += date;
		date = String.valueOf(Calendar.getInstance().get(Calendar.SECOND));
		fileName += date;
		fileName += imageFormat;
		return fileName;
	}
	/**
	 * Fills height rows, one horizontal line per row, with colours interpolated between the lower
	 * and higher ARGB values in 8.8 fixed point.
	 */
	public static void drawGradientRect(int x, int y, int width, int height,int ilowerGradient, int ihigherGradient, int offset,Graphics g) {

		int rowCount = height; // No. of rows
		int[] colors = new int[rowCount]; // Array of color values
		int lowerGradient = ilowerGradient;
		int higherGradient = ihigherGradient;

// Color components for lower gradient color
		int lowerGradientA = lowerGradient >>> 24;
		int lowerGradientR = (lowerGradient >>> 16) & 0xFF;
		int lowerGradientG = (lowerGradient >>> 8) & 0xFF;
		int lowerGradientB = lowerGradient & 0xFF;

// Color components for higher gradient color
		int higherGradientR = (higherGradient >>> 16) & 0xFF;
		int higherGradientG = (higherGradient >>> 8) & 0xFF;
		int higherGradientB = higherGradient & 0xFF;

// Used to store the changes in color component values for each row
		int deltaA = ((((higherGradient >>> 24) - lowerGradientA) << 8)) / (rowCount - 1);
		// Per-row step scaled by 256; for example red going from 0 to 255 over 6 rows gives
		// (255<<8)/5 = 13056, which is 51 per row.
		int deltaR = (((higherGradientR - lowerGradientR) << 8)) / (rowCount - 1);
		int deltaG = (((higherGradientG - lowerGradientG) << 8)) / (rowCount - 1);
		int deltaB = (((higherGradientB - lowerGradientB) << 8)) / (rowCount - 1);

// Color components for the current row
		int currentA = lowerGradientA << 8;
		int currentR = lowerGradientR << 8;
		int currentG = lowerGradientG << 8;
		int currentB = lowerGradientB << 8;

// Calculating the color values
		colors[0] = lowerGradient;
		for (int i = 1; i < rowCount; i++) {
			currentA += deltaA;
			currentR += deltaR;
			currentG += deltaG;
			currentB += deltaB;

// Packing the color components for current row
			int newRow = (currentA << 16) & 0xFF000000 |
				(currentR << 8) & 0x00FF0000 |
				currentG & 0x0000FF00 |
				currentB >>> 8;
// adding new color value to the array
				colors[i] = newRow;
			}
		// Rows before offset are drawn in the lower colour; row j then takes colors[j - offset],
		// and rows from 100 onwards keep the last colour set.
		g.setColor(ilowerGradient);
		for (int j = 0; j < height; j++) {

			// draw line with gradient color.
			if( j >= offset && j < 100)
				g.setColor(colors[j - offset]);
			g.drawLine(x, y, x + width, y);
			y++;
		}
	}
	
	// Sets the alpha of each pixel: transparentColor gets 0, opaqueColor gets 255, others get alpha when it is positive.
	public static void blend(int[] pixels, int alpha, int transparentColor, int opaqueColor) {
		int length = pixels.length;
		for (int i = 0; i < length; i++) {
			int pixelAlpha = 0;
			// The pixel's existing alpha is discarded and replaced.
			int rgb = pixels[i] & 0xFFFFFF;
			if (transparentColor == rgb) {
				pixelAlpha = 0;
			} else if (opaqueColor == rgb) {
				pixelAlpha = 255;
			} else if (alpha > 0) {
				pixelAlpha = alpha;
			}
			pixels[i] = rgb + (pixelAlpha << 24);
		}
	}
	
	public static void blend(int[] pixels, int alpha) {
		// -1 can never equal a 24-bit rgb value, so every pixel gets alpha when it is positive and
		// 0 otherwise.
		blend(pixels, alpha, -1, -1);
	}
	
}
