package unnamed;

/**
 * A check box with a title row and its caption beside the box.
 */
public final class CheckItem extends TextStyle {
   public boolean checked;

   public CheckItem(String title, String caption) {
      super(false);
      this.title = title;
      this.caption = caption;
   }
}
