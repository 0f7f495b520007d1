package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.List;

/**
 * A drop-down: the labels shown in its list and the value sent for each. selected names the
 * option a form starts on; the caption is the label picked last.
 */
public final class ChoiceItem extends TextStyle {
   public List choiceList;
   public boolean expanded;
   public String selected;
   private Vector values = new Vector();

   public ChoiceItem(String title, boolean expanded) {
      super(false);
      this.title = title;
      this.expanded = expanded;
      this.choiceList = new List(title, Choice.IMPLICIT);
   }

   public final void addChoice(String label) {
      this.choiceList.append(label, null);
   }

   public final void addValue(String value) {
      this.values.addElement(value);
   }

   /**
    * An option whose label is also its value.
    */
   public final void addOption(String option) {
      addChoice(option);
      addValue(option);
   }

   public final String getChoice(int index) {
      return this.choiceList.getString(index);
   }

   /**
    * The label picked, or the starting option while none is picked.
    */
   public final String getLabel() {
      String label = this.caption == null ? this.selected : this.caption;
      return label == null ? "" : label;
   }

   /**
    * The value of the label shown.
    */
   public final String getSelectedValue() {
      String label = getLabel();
      for (int i = 0; i < this.choiceList.size(); i++) {
         if (getChoice(i).equals(label)) {
            return (String) this.values.elementAt(i);
         }
      }
      return label;
   }

   public final String getText() {
      return getSelectedValue();
   }
}
