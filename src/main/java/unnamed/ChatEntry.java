package unnamed;

import java.util.Vector;

/**
 * One conversation tab: the other side's address, its last 20 messages, the selected message and
 * the first message drawn.
 */
public final class ChatEntry {
    public String address;
    public Vector messages = new Vector();
    public int selected = 0;
    public int scrollPos = 0;
    public boolean atBottom = true;

    public ChatEntry(String address) {
        this.address = address;
    }

    /**
     * Keeps at most 20 messages. While the tab sits at its last message, the new one is selected.
     */
    public final void addMessage(MessageItem message) {
        this.messages.addElement(message);
        if (this.messages.size() > 20) {
            this.messages.removeElementAt(0);
            if (this.selected > 0) {
                this.selected--;
            }
            if (this.scrollPos > 0) {
                this.scrollPos--;
            }
        }
        if (this.atBottom) {
            this.selected = this.messages.size() - 1;
        }
    }

    public final MessageItem getMessage(int index) {
        return (MessageItem) this.messages.elementAt(index);
    }

    public final int getMessageCount() {
        return this.messages.size();
    }
}
