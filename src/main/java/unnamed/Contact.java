package unnamed;

import java.util.Vector;

/**
 * A roster entry: the address, the nickname the user gave it, its presence and status message,
 * the subscription state and the names of the groups it is in.
 */
public final class Contact {
    public String address;
    public String nickname;
    public String presence;
    public String statusMessage = "";
    public String subscription;
    public Vector groups = new Vector();

    public Contact(String address, String nickname, String presence, String subscription) {
        this.address = address;
        this.nickname = nickname == null ? "" : nickname;
        this.presence = presence;
        this.subscription = subscription;
    }

    public final String getAddress() {
        return this.address;
    }

    /**
     * The nickname, or the part of the address before '@' when there is none.
     */
    public final String getDisplayName() {
        if (this.nickname.length() > 0) {
            return this.nickname;
        }
        int at = this.address.indexOf("@");
        return at == -1 ? this.address : this.address.substring(0, at);
    }

    public final String getTitle() {
        if (this.statusMessage.length() == 0) {
            return getDisplayName();
        }
        return getDisplayName() + " - " + this.statusMessage;
    }

    public final String getStatus() {
        return this.presence;
    }

    public final void setPresence(String presence, String statusMessage) {
        this.presence = presence;
        this.statusMessage = statusMessage == null ? "" : statusMessage;
    }
}
