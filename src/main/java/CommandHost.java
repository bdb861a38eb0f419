/*
 * Paints the controller's panels on a canvas and passes each chosen command's label to a
 * CommandRunner on a new thread. The canvas size goes into the shared DisplayInfo at construction
 * and again at every paint. Each paint clears to white, then draws the panels in the order
 * getPaintables returns them, so later ones cover earlier ones.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas: paints the controller's panels and runs each command on a thread of its own.
 */
public class CommandHost extends Canvas implements CommandListener {
    private final SyncController executor;

    public CommandHost(SyncController executor) {
        this.executor = executor;
        setCommandListener(this);
        DisplayInfo.getInstance().setSize(getWidth(), getHeight());
    }

    static SyncController getExecutor(CommandHost host) {
        return host.executor;
    }

    public void commandAction(Command c, Displayable d) {
        // commandAction returns at once, so commands can run alongside painting and alongside each
        // other.
        new Thread(new CommandRunner(this, c.getLabel())).start();
    }

    void onCommandDone() {
        repaint();
    }

    protected void paint(Graphics g) {
        DisplayInfo.getInstance().setSize(getWidth(), getHeight());
        GraphicsWrapper wrapper = new GraphicsWrapper(g);
        wrapper.setColor(0xffffff);
        wrapper.fillRect(0, 0, getWidth(), getHeight());
        Paintable[] panels = executor.getPaintables();
        for (int i = 0; i < panels.length; i++) {
            panels[i].paint(wrapper);
        }
    }
}
