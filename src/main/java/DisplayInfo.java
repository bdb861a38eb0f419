/**
 * The size of the canvas, as the canvas last recorded it.
 */
public class DisplayInfo {
    private static final DisplayInfo instance = new DisplayInfo();
    private int width;
    private int height;

    public static DisplayInfo getInstance() {
        return instance;
    }

    void setSize(int w, int h) {
        width = w;
        height = h;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
