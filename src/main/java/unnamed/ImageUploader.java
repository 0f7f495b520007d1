/*
 * Shows the phone's file system in a List, starting at the roots, and lets the user walk into
 * directories until a file is chosen. Each selection is handled on a fresh thread through open,
 * which either changes path and rebuilds the list or passes the file to picked. The single path
 * field is the state shared by these steps, so one uploader walks one directory at a time. For the
 * alert tone, picked stores only the chosen URL and name. For a picture, it reads the whole file
 * into the controller's sharedPhotoBytes, which the send or page-image step then uses.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.d3s.ybjava.midlet.YBMidlet;

/**
 * Picks a file through FileConnection, on its own thread. With images true it picks a picture:
 * mode 1 sends it to the selected contact, mode 3 attaches it to the page being filled in. With
 * images false it picks the alert tone.
 */
public final class ImageUploader extends Thread implements CommandListener {
    private boolean images;
    private int mode;
    private String path = "file:///";
    private List browser;
    private Command backCommand = new Command("Back", Command.BACK, 1);
    private AppController controller = AppController.getInstance();

    public ImageUploader(boolean images, int mode) {
        this.images = images;
        this.mode = mode;
    }

    public final void run() {
        showDirectory();
    }

    private void showDirectory() {
        try {
            this.browser = new List(this.path, Choice.IMPLICIT);
            Enumeration names;
            // At the root URL the list shows the file system roots and has no ".." row, so the
            // user cannot climb above them.
            if (this.path.equals("file:///")) {
                names = FileSystemRegistry.listRoots();
            } else {
                // The ".." row is appended first, so in any directory below the roots it is always
                // row 0.
                this.browser.append("..", this.controller.getImage("dirIcon"));
                FileConnection dir = (FileConnection) Connector.open(this.path, Connector.READ);
                names = dir.list();
                dir.close();
            }
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                // FileConnection.list marks subdirectories with a trailing slash, and that mark
                // picks the icon here and the branch taken in open.
                this.browser.append(name, this.controller.getImage(name.endsWith("/") ? "dirIcon" : "imageIcon"));
            }
            this.browser.addCommand(this.backCommand);
            this.browser.setCommandListener(this);
            this.controller.showDisplayable(this.browser);
        } catch (Exception e) {
            e.printStackTrace();
            this.controller.refreshCanvas();
            this.controller.pushCommand("ALERT", "", "Your phone can't access the file System", "");
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.backCommand) {
            this.controller.refreshCanvas();
            return;
        }
        final String name = this.browser.getString(this.browser.getSelectedIndex());
        // Opening runs on its own thread so that file system access, which can block or raise a
        // permission prompt, stays off the thread delivering the command.
        new Thread() {
            public final void run() {
                open(name);
            }
        }.start();
    }

    private void open(String name) {
        if (name.equals("..")) {
            this.path = this.path.substring(0, this.path.lastIndexOf('/', this.path.length() - 2) + 1);
            showDirectory();
        } else if (name.endsWith("/")) {
            this.path += name;
            showDirectory();
        } else {
            picked(this.path + name, name);
        }
    }

    private void picked(String url, String name) {
        this.controller.refreshCanvas();
        // An alert tone is never read here: its URL and display name go into the settings, and the
        // sound settings page's selected row is relabelled when that page exists.
        if (!this.images) {
            AppSettings settings = LoginController.getInstance();
            settings.alertTone = url;
            settings.alertToneName = name;
            BrowserPage form = (BrowserPage) this.controller.getScreen("SOUNDSETTINGS");
            if (form != null) {
                form.setItemText(form.selectedIndex, name);
            }
            return;
        }
        try {
            FileConnection file = (FileConnection) Connector.open(url, Connector.READ);
            InputStream in = file.openInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // This copies the file in 1 KB chunks until read returns -1, so the whole file is held
            // in memory.
            for (int n; (n = in.read(buffer)) != -1;) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            file.close();
            this.controller.sharedPhotoBytes = bytes.toByteArray();
            // Mode 3 scales the photo to a square three roster cells wide. For example, a cellSize
            // of 20 gives a 60 by 60 page image.
            if (this.mode == 3) {
                ChatScreen roster = (ChatScreen) this.controller.getScreen("ROSTER");
                int size = roster.cellSize * 3;
                this.controller.getBrowserPage().setPageImage(YBMidlet.resize(this.controller.sharedPhotoBytes, size, size));
            } else {
                // The extension passed on is taken from the last dot, including the dot, so
                // "pic.jpg" sends ".jpg".
                YBMidlet.sendImagetoSender(ChatScreen.selectedContact, name.substring(name.lastIndexOf('.')));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the shared bytes are dropped, so no partly read photo is left for a
            // later send.
            this.controller.sharedPhotoBytes = null;
            this.controller.pushCommand("ALERT", "", "Please Try again", "");
        }
    }
}
