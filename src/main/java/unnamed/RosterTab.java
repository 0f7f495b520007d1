/*
 * Lays out one tab per contact group followed by two list tabs. The last two tabs take their rows
 * from a ListScreen kept in the controller's screens table, and each of those lists keeps its own
 * selectedIndex. Group tabs move selectedRow over the group's contacts, skipping contacts that
 * isShown rejects. paintRows adjusts topRow so the selected contact stays inside the visible rows.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * The roster: one tab per contact group of AccountManager, then a "Chat Rooms" tab (the
 * CHATROOMLIST list) and a "Services" tab (the SERVICES list). In a group tab selectedRow is the
 * index of the contact in the group; offline contacts are skipped while showOnlyOnline is set.
 */
public final class RosterTab extends Widget {
    public int groupIndex = 0;
    public boolean showOnlyOnline = false;
    private int topRow = 0;

    public RosterTab(int x, int y, int width, int height, Font font, ChatScreen owner) {
        super(x, y, width, height, font, owner);
    }

    public final int getTabCount() {
        // For example, 3 groups give 5 tabs: 0 to 2 are groups, 3 is Chat Rooms and 4 is Services.
        return AccountManager.getInstance().getGroupCount() + 2;
    }

    public final int getItemCount() {
        return getTabCount();
    }

    /**
     * True on the Chat Rooms tab, which is the second to last tab.
     */
    public final boolean isGroupSelected() {
        return this.selectedIndex == getTabCount() - 2;
    }

    public final boolean isServiceSelected() {
        return this.selectedIndex == getTabCount() - 1;
    }

    private ListScreen getList() {
        // Every tab other than Chat Rooms maps to SERVICES, so callers use this only when one of
        // the two list tabs is selected.
        String key = isGroupSelected() ? "CHATROOMLIST" : "SERVICES";
        ListScreen list = (ListScreen) this.screen.getScreen(key);
        // The list is made on first use and stored, so later calls reuse it and keep its
        // selection.
        if (list == null) {
            list = new ListScreen(key);
            list.screenKey = key;
            this.screen.screens.put(key, list);
        }
        return list;
    }

    private boolean isShown(Contact contact) {
        return !this.showOnlyOnline || !contact.presence.equals("OFFLINE");
    }

    /**
     * The contacts of the group tab that are shown, or the rows of the room or service list.
     */
    public final int getRowCount() {
        if (this.selectedIndex >= getTabCount() - 2) {
            return getList().getItemCount();
        }
        return getSelectedCount();
    }

    /**
     * The contacts shown in the group tab; 0 on the room and service tabs.
     */
    public final int getSelectedCount() {
        ContactGroup group = AccountManager.getInstance().getGroup(this.selectedIndex);
        int count = 0;
        for (int i = 0; group != null && i < group.contacts.size(); i++) {
            if (isShown((Contact) group.contacts.elementAt(i))) {
                count++;
            }
        }
        return count;
    }

    public final RowInfo getRowInfo(int index) {
        RowInfo info = new RowInfo();
        info.color = AppConstants.colorBlack;
        if (index == getTabCount() - 2) {
            info.text = this.screen.chatRoomsLabel;
        } else if (index == getTabCount() - 1) {
            info.text = this.screen.servicesLabel;
        } else {
            info.text = AccountManager.getInstance().getGroup(index).name;
        }
        return info;
    }

    /**
     * Moves the selection by step over the rows shown.
     */
    private void move(int step) {
        if (this.selectedIndex >= getTabCount() - 2) {
            ListScreen list = getList();
            // In a list tab the selection moves one row and stops at either end without wrapping.
            int row = list.selectedIndex + step;
            if (row >= 0 && row < list.getItemCount()) {
                list.selectedIndex = row;
            }
            return;
        }
        ContactGroup group = AccountManager.getInstance().getGroup(this.selectedIndex);
        // This walks from the row next to selectedRow in the direction of step until it finds a
        // contact that is shown; if none is found, selectedRow stays as it was. For example, if
        // row 1 is offline and hidden, moving down from row 0 lands on row 2.
        for (int row = this.selectedRow + step; row >= 0 && row < group.contacts.size(); row += step) {
            if (isShown((Contact) group.contacts.elementAt(row))) {
                this.selectedRow = row;
                return;
            }
        }
    }

    public final void moveUp() {
        move(-1);
    }

    public final void moveDown() {
        move(1);
    }

    public final void refreshSelection() {
        super.refreshSelection();
        this.groupIndex = this.selectedIndex;
        this.topRow = 0;
        // Starting at -1 makes move(1) check row 0 first, so the selection lands on the first
        // shown contact. An empty or fully hidden group falls back to row 0.
        this.selectedRow = -1;
        move(1);
        if (this.selectedRow == -1) {
            this.selectedRow = 0;
        }
    }

    public final void setShowOnly(boolean onlyOnline) {
        this.showOnlyOnline = onlyOnline;
        refreshSelection();
    }

    /**
     * Fire opens a chat with the contact, joins the room or launches the service.
     */
    public final void toggleSelected() {
        if (this.selectedIndex >= getTabCount() - 2) {
            getList().onShow();
        } else {
            ((ChatScreen) this.owner).openSelectedContact();
        }
    }

    public final void paintRows(Graphics g) {
        // The group count may have dropped since the tab was chosen, so the tab is clamped back
        // into range before painting.
        if (this.selectedIndex >= getTabCount()) {
            refreshSelection();
        }
        paintHeader(g);
        int rowHeight = this.font.getHeight() + 4;
        int top = this.y + this.headerHeight;
        // At least one row always counts as visible, even in a very short panel.
        int visible = Math.max((this.height - this.headerHeight) / rowHeight, 1);
        g.setFont(this.font);
        if (this.selectedIndex >= getTabCount() - 2) {
            ListScreen list = getList();
            this.itemCount = list.getItemCount();
            paintList(g, list, top, rowHeight, visible);
            return;
        }
        ContactGroup group = AccountManager.getInstance().getGroup(this.selectedIndex);
        this.itemCount = group.contacts.size();
        // Contacts may have been removed, so the selected row is clamped to the last one.
        if (this.selectedRow >= this.itemCount) {
            this.selectedRow = Math.max(this.itemCount - 1, 0);
        }
        if (this.selectedRow < this.topRow) {
            this.topRow = this.selectedRow;
        }
        int shown = 0;
        // This counts the shown contacts from topRow through the selected row.
        for (int i = this.topRow; i <= this.selectedRow && i < this.itemCount; i++) {
            if (isShown((Contact) group.contacts.elementAt(i))) {
                shown++;
            }
        }
        // topRow moves down past shown contacts until the selected one fits. For example, with 3
        // visible rows and 5 shown contacts up to the selection, topRow moves past two shown
        // contacts.
        while (shown > visible) {
            if (isShown((Contact) group.contacts.elementAt(this.topRow++))) {
                shown--;
            }
        }
        for (int i = this.topRow; i < this.itemCount && top + rowHeight <= this.height; i++) {
            Contact contact = (Contact) group.contacts.elementAt(i);
            if (!isShown(contact)) {
                continue;
            }
            if (i == this.selectedRow) {
                g.setColor(AppConstants.colorPale);
                g.fillRect(0, top, this.width, rowHeight);
            }
            Sprite icon = this.screen.setStatusFrame(contact.presence, contact.address);
            icon.setPosition(this.padding, top + 1);
            icon.paint(g);
            // Contacts with unread messages are drawn in blue.
            g.setColor(ChatManager.getInstance().hasUnread(contact.address) ? AppConstants.colorBlue : AppConstants.colorBlack);
            g.drawString(contact.getTitle(), this.padding + icon.getWidth() + 3, top + 2, Graphics.LEFT | Graphics.TOP);
            top += rowHeight;
        }
    }

    private void paintList(Graphics g, ListScreen list, int top, int rowHeight, int visible) {
        // Each list item takes two lines, but visible counts single lines, so this roughly centres
        // the selection. For example, with visible 8 and selectedIndex 6, drawing starts at item
        // 3.
        int first = Math.max(list.selectedIndex - visible / 2 + 1, 0);
        // Drawing stops when a full two-line item no longer fits.
        for (int i = first; i < list.getItemCount() && top + rowHeight * 2 <= this.height; i++) {
            if (i == list.selectedIndex) {
                g.setColor(AppConstants.colorPale);
                g.fillRect(0, top, this.width, rowHeight * 2);
            }
            g.setColor(AppConstants.colorBlack);
            g.drawString(list.getItemLabel(i), this.padding, top + 1, Graphics.LEFT | Graphics.TOP);
            g.setColor(AppConstants.colorBlue);
            g.drawString(list.getItemDescription(i), this.padding + 4, top + rowHeight, Graphics.LEFT | Graphics.TOP);
            top += rowHeight * 2;
        }
    }
}
