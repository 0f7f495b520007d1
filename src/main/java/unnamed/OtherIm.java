package unnamed;

/**
 * An account on another IM network (yahoo or msn) that the user logs in to through the server.
 */
public final class OtherIm {
    public String profileName;
    public String host;
    public String user;
    public String password;
    public boolean connected;

    public OtherIm(String profileName, String host, String user, String password, boolean connected) {
        this.profileName = profileName;
        this.host = host;
        this.user = user;
        this.password = password;
        this.connected = connected;
    }
}
