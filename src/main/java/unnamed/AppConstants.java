/*
 * Holds app-wide shared values: 24-bit colours passed to Graphics.setColor and gradient drawing,
 * plus the version, names, host strings and the onboarding step prompts. Every field is public
 * static and non-final, so any code can reassign it at runtime.
 */
package unnamed;

public final class AppConstants {
  /**
   * Colour values are packed as 0xRRGGBB with no alpha byte.
   */
  public static int colorDarkBlue = 0x1E3C7B;
  public static int colorBlue = 0x517DBF;
  public static int colorSlate = 0xCBD8ED;
  public static int colorGray = 0xBBC9DC;
  public static int colorYellow = 0xFED301;
  public static int colorPale = 0xFEDC8E;
  public static int colorPaleYellow = 0xFEDC91;
  public static int colorWhite = 0xFFFFFF;
  public static int colorBlack = 0x000000;

  public static String VERSION = "j0.2.0rc5";
  public static String APP_NAME = "ChatApp 2.0"; 
  public static String WEBSITE_URL = "www.chatapp.example"; 
  public static String SERVER_HOST = "im.chatapp.example"; 
  public static String PRODUCT_NAME = "ChatApp*";
  public static String STEP1_TEXT = "STEP 1: Confirm Mobile Number. Continue?";
  public static String STEP2_TEXT = "STEP 2: Account Registration.";
  public static String STEP3_TEXT = "STEP 3: Do you want to add other IM networks into your ChatApp* Account?";
  public static String STEP4_TEXT = "STEP 4: (Almost Done!!) Pick a unique Alias for your account.";
}
