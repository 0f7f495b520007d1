package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A picture on a page or form: the image (null when it could not be fetched), its source URL and
 * its placement. current holds the link the picture leads to.
 */
public final class ImageItem extends TextStyle {
   public Image image;
   public String src;
   public boolean centerVertically;

   public ImageItem() {
      super(false);
   }

   public ImageItem(Image image) {
      super(false);
      this.image = image;
   }

   /**
    * The height kept for a picture that is missing: one line of the error font.
    */
   public final int getAltHeight() {
      return BaseCanvas.errorFont.getHeight() + 4;
   }
}
