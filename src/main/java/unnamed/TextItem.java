package unnamed;

/**
 * A text field of a form or page, edited in a TextBox. constraints are the TextField constraints
 * (0 any, 1 e-mail, 2 numeric, 3 phone number, 65536 password).
 */
public final class TextItem extends TextStyle {
   public int constraints;
   public boolean editable;
   public boolean required;
   public int maxSize = 300;

   public TextItem(String title, String caption, int constraints, boolean editable, boolean required) {
      super(false);
      this.title = title;
      this.caption = caption;
      this.constraints = constraints;
      this.editable = editable;
      this.required = required;
   }
}
