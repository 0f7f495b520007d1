package unnamed;

/**
 * A chat room member: the alias shown in the room, the member's address, role and flags.
 */
public final class ContactInfo {
    public String name;
    public String address;
    public String role;
    public String affiliation;
    public String status;
    public String statusMessage;
    public boolean muted;
    public boolean flagged;

    public ContactInfo(String name, String address, String role, String affiliation, String status, String statusMessage) {
        this.name = name;
        this.address = address;
        this.role = role;
        this.affiliation = affiliation;
        this.status = status;
        this.statusMessage = statusMessage;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * Orders members by name, ignoring case: -1, 0 or 1.
     */
    public final int compareTo(ContactInfo other) {
        int c = this.name.toLowerCase().compareTo(other.name.toLowerCase());
        return c < 0 ? -1 : (c > 0 ? 1 : 0);
    }
}
