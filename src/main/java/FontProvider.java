/*
 * Supplies the platform's default font for drawing text.
 */
import javax.microedition.lcdui.Font;

public class FontProvider {
    public static Font getDefault() {
        return Font.getDefaultFont();
    }
}
