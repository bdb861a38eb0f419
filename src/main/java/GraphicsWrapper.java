/*
 * Forwards colour, rectangle fills and text drawing to a wrapped lcdui Graphics, always anchoring
 * text at its top-left.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The lcdui Graphics that the panels paint on.
 */
public class GraphicsWrapper {
    private final Graphics g;

    public GraphicsWrapper(Graphics g) {
        this.g = g;
    }

    public void setColor(int rgb) {
        g.setColor(rgb);
    }

    public void fillRect(int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    public void drawString(String s, int x, int y) {
        // With TOP|LEFT, x and y give the top-left corner of the text.
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
