/*
 * Holds one chat room's state: its members, its messages, its topic and announcement, and the
 * selection and scroll indexes that the chat panel reads and writes. Members are matched by name:
 * addMember updates the role of an existing name instead of adding a duplicate, and
 * removeMemberByName also decrements the separate memberCount. getMemberCount returns the list
 * size once fullyLoaded is set and that counter before then. addMessage keeps at most 20 messages
 * and shifts both indexes when it drops the oldest one.
 */
package unnamed;

import java.util.Vector;

public final class ChatRoom {
   public String name = "";
   public int ownerId = 0;
   public Vector members = new Vector();
   public Vector messages = new Vector();
   public String topic = "";
   public int memberCount;
   /**
    * firstVisible is the selected message index that ChatPanel reads; scrollPos is the first
    * message it draws.
    */
   public int firstVisible = 0;
   public int scrollPos = 0;
   public boolean atBottom = true;
   public String announcement = "";
   public boolean fullyLoaded;

   public ChatRoom() {
   }

   public ChatRoom(String name, int ownerId, String announcement) {
      this.name = name;
      this.ownerId = ownerId;
      this.members = new Vector();
      this.messages = new Vector();
      this.firstVisible = 0;
      this.scrollPos = 0;
      this.atBottom = true;
      this.topic = "";
      this.announcement = announcement;
   }

   /**
    * Returns the role of the first member whose name matches, or "notadmin" when none does.
    */
   public final String getUserRole(String userName) {
      String role = "notadmin";
      int count = this.members.size();

      for(int i = 0; i < count; ++i) {
         ContactInfo member;
         if((member = (ContactInfo)this.members.elementAt(i)).getName().equals(userName)) {
            role = member.role;
            break;
         }
      }

      return role;
   }

   /**
    * Sets the flag on every member with that name, not just the first.
    */
   public final void setUserFlag(String userName, boolean flagged) {
      int count = this.members.size();

      for(int i = 0; i < count; ++i) {
         ContactInfo member;
         if((member = (ContactInfo)this.members.elementAt(i)).getName().equals(userName)) {
            member.flagged = flagged;
         }
      }

   }

   public final void addMember(ContactInfo member) {
      int count = this.members.size();

      for(int i = 0; i < count; ++i) {
         if(this.getMember(i).name.equals(member.name)) {
            if(!this.getMember(i).role.equals(member.role)) {
               this.getMember(i).role = member.role;
            }

            return;
         }
      }

      this.members.addElement(member);
   }

   /**
    * Clamps -1 to 0 and indexes past the end to the last member; on an empty list elementAt still
    * throws.
    */
   public final ContactInfo getMember(int index) {
      if(index == -1) {
         index = 0;
      }

      if(index >= this.members.size()) {
         index = this.members.size() - 1;
      }

      return (ContactInfo)this.members.elementAt(index);
   }

   public final void removeMember(int index) {
      this.members.removeElementAt(index);
   }

   public final void removeMemberByName(String userName) {
      int count = this.members.size();

      try {
         for(int i = 0; i < count; ++i) {
            ContactInfo member;
            if((member = this.getMember(i)).name.equals(userName)) {
               --this.memberCount;
               this.members.removeElementAt(i);
               return;
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final int getMemberCount() {
      return this.fullyLoaded?this.members.size():this.memberCount;
   }

   public final void clearMembers() {
      this.members.removeAllElements();
      System.gc();
   }

   /**
    * Adding the 21st message drops the oldest, and both indexes fall by one (not below 0) so they
    * keep pointing at the same messages, e.g. scrollPos 3 becomes 2.
    */
   public final void addMessage(MessageItem message) {
      this.messages.addElement(message);
      if(this.messages.size() > 20) {
         this.messages.removeElementAt(0);
         if(this.firstVisible > 0) {
            --this.firstVisible;
         }

         if(this.scrollPos > 0) {
            --this.scrollPos;
         }
      }

   }

   public final MessageItem getMessage(int index) {
      return (MessageItem)this.messages.elementAt(index);
   }

   public final int getMessageCount() {
      return this.messages.size();
   }

   // double-ended selection sort: each pass moves the smallest member to the front and the largest to the back
   public final Vector sortMembers() {
      int high = this.members.size() - 1;

      // After min and max are found, min is swapped to low; if max sat at low it has just moved to
      // minIndex, so it is taken from there, e.g. [3,1,2] becomes [1,3,2] and then [1,2,3].
      // compareTo must return exactly -1 or 1 for order to be detected.
      for(int low = 0; low < high; ++low, --high) {
         int minIndex = low;
         int maxIndex = low;
         this.members.elementAt(minIndex);
         this.members.elementAt(maxIndex);

         for(int i = low + 1; i <= high; ++i) {
            ContactInfo min = (ContactInfo)this.members.elementAt(minIndex);
            ContactInfo max = (ContactInfo)this.members.elementAt(maxIndex);
            ContactInfo current;
            if((current = (ContactInfo)this.members.elementAt(i)).compareTo(min) == -1) {
               minIndex = i;
            }

            if(current.compareTo(max) == 1) {
               maxIndex = i;
            }
         }

         Object swap = this.members.elementAt(minIndex);
         this.members.setElementAt(this.members.elementAt(low), minIndex);
         this.members.setElementAt(swap, low);
         if(maxIndex == low) {
            swap = this.members.elementAt(minIndex);
            this.members.setElementAt(this.members.elementAt(high), minIndex);
            this.members.setElementAt(swap, high);
         } else {
            swap = this.members.elementAt(maxIndex);
            this.members.setElementAt(this.members.elementAt(high), maxIndex);
            this.members.setElementAt(swap, high);
         }
      }

      return this.members;
   }
}
