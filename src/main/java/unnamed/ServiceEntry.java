package unnamed;

/**
 * A service the user subscribed to: its id, description and the page it opens.
 */
public final class ServiceEntry {
    public String name;
    public String description;
    public String url;

    public ServiceEntry(String name, String description, String url) {
        this.name = name;
        this.description = description;
        this.url = url;
    }
}
