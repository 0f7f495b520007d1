package unnamed;

import java.util.Vector;

/**
 * The services list the server sent, and the photo notifications waiting for an answer.
 */
public final class Notifier {
    private static Notifier instance;
    public Vector entries = new Vector();
    // each entry is {address, event token, jid, url}
    public Vector notifications = new Vector();
    private int selected = 0;

    public static Notifier getInstance() {
        if (instance == null) {
            instance = new Notifier();
        }
        return instance;
    }

    private ServiceEntry getEntry(int index) {
        return (ServiceEntry) this.entries.elementAt(index);
    }

    /**
     * Also remembers index as the service removeSelectedService takes out.
     */
    public final String getServiceName(int index) {
        this.selected = index;
        return getEntry(index).name;
    }

    public final String getServiceDescription(int index) {
        return getEntry(index).description;
    }

    public final String getServiceUrl(int index) {
        return getEntry(index).url;
    }

    public final void removeSelectedService() {
        if (this.selected < this.entries.size()) {
            this.entries.removeElementAt(this.selected);
        }
    }

    /**
     * Keeps a photo shared by jid and asks the user whether to view it.
     */
    public final void notify(String address, String eventToken, String jid, String url) {
        this.notifications.addElement(new String[]{address, eventToken, jid, url});
        LoginController.getInstance().showPhotoShareDialog(jid, url);
    }

    public final void clearNotifications() {
        this.notifications.removeAllElements();
    }
}
