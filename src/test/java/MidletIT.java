/*
 * Starts the packaged MIDlet once in MicroEmulator's headless mode and then drives it through
 * MIDletBridge. Tests run in name order because they share the one MIDlet. Test 1 inspects the
 * start screen, test 2 pauses and resumes it, test 3 checks a panel in isolation, and test 4 exits
 * it. Private members such as the controller field and Displayable's command list are reached by
 * reflection. The step thread is found by scanning all thread stacks for SyncController.run.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.jar.JarFile;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the packaged MIDlet in MicroEmulator's headless mode, with the jar's manifest as its descriptor. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MidletIT {
    /**
     * Shared by all tests; the class-level start sets it before any of them run.
     */
    static PaderSyncFMJ2ME midlet;
    static Paintable[] shownAtStart;

    /** Records what a panel paints. */
    static class Recorder extends GraphicsWrapper {
        final Vector calls = new Vector();
        Recorder() { super(null); }
        public void setColor(int rgb) { calls.addElement("color " + Integer.toHexString(rgb)); }
        public void fillRect(int x, int y, int w, int h) { calls.addElement("fill " + x + "," + y + "," + w + "," + h); }
        public void drawString(String s, int x, int y) { calls.addElement(s + " " + x + "," + y); }
    }

    @BeforeClass
    public static void startInEmulator() throws Exception {
        // Keeps AWT from opening a window, so the emulator runs without a display.
        System.setProperty("java.awt.headless", "true");
        // The emulator reads the MIDlet's properties from a .jad file, so the jar's manifest is
        // copied into a temporary one.
        File jad = File.createTempFile("midlet", ".jad");
        jad.deleteOnExit();
        FileOutputStream out = new FileOutputStream(jad);
        JarFile jar = new JarFile("target/sync-midlet-1.0.jar");
        jar.getManifest().write(out);
        out.close();
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getPath(), "PaderSyncFMJ2ME"});
        midlet = (PaderSyncFMJ2ME) MIDletBridge.getCurrentMIDlet();
        // Captured straight after start, before any test attaches panels of its own.
        shownAtStart = controller().getPaintables();
    }

    static SyncController controller() throws Exception {
        Field f = PaderSyncFMJ2ME.class.getDeclaredField("syncController");
        f.setAccessible(true);
        return (SyncController) f.get(midlet);
    }

    /**
     * Retries up to 20 times with growing sleeps, since the thread may not be running yet. A
     * second thread in SyncController.run fails the assertion.
     */
    static Thread stepThread() throws InterruptedException {
        Thread found = null;
        for (int tries = 0; found == null && tries < 20; tries++) {
            Thread.sleep(tries * 10);
            for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement frame : e.getValue()) {
                    if (frame.getClassName().equals("SyncController") && frame.getMethodName().equals("run")) {
                        assertNull("one step thread", found);
                        found = e.getKey();
                    }
                }
            }
        }
        return found;
    }

    @Test
    public void test1StartShowsCanvasWithExitAndTheDescriptorPanel() throws Exception {
        Displayable current = Display.getDisplay(midlet).getCurrent();
        assertTrue(current instanceof CommandHost);
        assertEquals("Exit", exitCommand(current).getLabel());
        assertNotNull(stepThread());
        assertEquals(1, shownAtStart.length);
        Recorder g = new Recorder();
        shownAtStart[0].paint(g);
        String text = g.calls.toString();
        // Each text must appear after position 0, which holds the recorder's first color entry.
        assertTrue(text, text.indexOf("Sync ") > 0 && text.indexOf("Sync developers ") > 0 && text.indexOf("1.0 ") > 0);
    }

    @Test
    public void test2PauseStopsStepsAndStartResumesTheSameController() throws Exception {
        SyncController before = controller();
        final int[] steps = new int[1];
        before.animate(new Steppable() {
            public boolean advanceScroll() { steps[0]++; return true; }
        });
        // The 150 ms sleep lets any step already under way finish before counting; no steps may
        // follow in the next 300 ms.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        Thread.sleep(150);
        int paused = steps[0];
        Thread.sleep(300);
        assertEquals(paused, steps[0]);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        Thread.sleep(300);
        assertTrue(steps[0] > paused);
        // Resuming must reuse the controller created at start, not build a new one.
        assertSame(before, controller());
    }

    @Test
    public void test3PanelSlidesInFromTheRightThenDetaches() throws Exception {
        final Vector host = new Vector();
        // A stub host records only the order of detach and stopAnimation calls.
        TextListPanel panel = new TextListPanel(new String[] {"a", "bb"}, new PanelHost() {
            public void detach(Paintable p) { host.addElement("detach"); }
            public void stopAnimation(Steppable s) { host.addElement("stop"); }
        });
        int width = DisplayInfo.getInstance().getWidth();
        int lineHeight = FontProvider.getDefault().getHeight();
        // The panel's height is one font line per string.
        assertEquals(2 * lineHeight, panel.baseHeight);
        // The first step starts the slide with the panel's left edge at the right side of the
        // screen.
        assertTrue(panel.advanceScroll());
        assertEquals(width, panel.originX);
        Thread.sleep(100);
        assertTrue(panel.advanceScroll());
        // Partway through, the panel has moved left but not yet reached its centered position.
        assertTrue(panel.originX < width && panel.originX > (width - panel.baseWidth) / 2);
        Thread.sleep(250);
        // After about 350 ms the slide is over: the step returns false, the panel sits centered,
        // and the host saw detach before stop.
        assertFalse(panel.advanceScroll());
        assertEquals((width - panel.baseWidth) / 2, panel.originX);
        assertEquals("[detach, stop]", host.toString());
        Recorder g = new Recorder();
        panel.paint(g);
        int x = panel.originX, y = panel.originY;
        // Paints a light-blue background of the panel's size, then each string in grey one line
        // below the previous.
        assertEquals("[color 7cc7f0, fill " + x + "," + y + "," + panel.baseWidth + "," + panel.baseHeight
                + ", color 555555, a " + x + "," + y + ", bb " + x + "," + (y + lineHeight) + "]", g.calls.toString());
    }

    @Test
    public void test4ExitCommandDestroysTheMidletAndEndsTheStepThread() throws Exception {
        // Found before exit, since afterwards the thread may already be gone.
        Thread steps = stepThread();
        Displayable canvas = Display.getDisplay(midlet).getCurrent();
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(exitCommand(canvas), canvas);
        // Exit must end the step thread within 2 seconds.
        steps.join(2000);
        assertFalse(steps.isAlive());
        // Polls up to 40 times at 50 ms until the emulator no longer reports this MIDlet as
        // current.
        for (int i = 0; i < 40 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(50);
        }
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    /**
     * Displayable keeps its commands in a private list, so getCommands is called by reflection;
     * the canvas must carry exactly one command.
     */
    static Command exitCommand(Displayable d) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(d);
        assertEquals(1, commands.size());
        return (Command) commands.elementAt(0);
    }
}
