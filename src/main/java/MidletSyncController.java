/*
 * Puts a canvas with an Exit command on the MIDlet's display, attaches and animates a panel
 * listing the MIDlet's name, vendor and version, then goes on with the superclass start. Exit
 * destroys the app and tells the MIDlet it is destroyed, and every repaint goes to that canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDP side of the controller: the canvas on the MIDlet's Display, its Exit command, and the
 * end of the MIDlet.
 */
public class MidletSyncController extends SyncController {
    private final PaderSyncFMJ2ME app;
    private CommandHost canvas;

    public MidletSyncController(PaderSyncFMJ2ME app, MIDlet midlet) {
        this.app = app;
        setMidlet(midlet);
    }

    public void start() {
        canvas = new CommandHost(this);
        canvas.addCommand(new Command("Exit", Command.EXIT, 1));
        Display.getDisplay(midlet).setCurrent(canvas);
        TextListPanel about = new TextListPanel(new String[] {
                midlet.getAppProperty("MIDlet-Name"),
                midlet.getAppProperty("MIDlet-Vendor"),
                midlet.getAppProperty("MIDlet-Version") }, this);
        attach(about);
        animate(about);
        super.start();
    }

    public void execute(String command) {
        // Commands other than Exit are ignored.
        if (command.equals("Exit")) {
            app.destroyApp(true);
            midlet.notifyDestroyed();
        }
    }

    /**
     * Works only after start(), because canvas is set there.
     */
    protected void repaint() {
        canvas.repaint();
    }
}
