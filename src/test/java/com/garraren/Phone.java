package com.garraren;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Runs the MIDlet in MicroEmulator, headless, in this JVM, and drives it as a user would. */
final class Phone {

    /**
     * start sets these for the MIDlet under test, and each call to start replaces them.
     */
    static GarraRen midlet;
    static DawahCanvas canvas;
    static Display display;

    /** Starts the MIDlet with its expiry date the given days ahead (null: as shipped), on an empty record store. */
    static void start(Integer expiryDaysAhead, String... emulatorArgs) {
        // This removes the emulator's saved files, including the file record store, so each start
        // begins empty.
        deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
        if (expiryDaysAhead != null) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH, expiryDaysAhead);
            Messages.expiryCalendar = c;
        }
        // The system class loader lets tests read the same static fields the MIDlet writes. The
        // "file" option keeps records in files under the directory removed above.
        List<String> args = new ArrayList<>(Arrays.asList("--usesystemclassloader", "--rms", "file"));
        args.addAll(Arrays.asList(emulatorArgs));
        args.add("com.garraren.GarraRen");
        Headless.main(args.toArray(new String[0]));
        midlet = (GarraRen) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        display = Display.getDisplay(midlet);
        // Startup counts as done when the canvas is laid out, the copy has expired, or no reminder
        // is pending.
        waitFor(() -> canvas.laidOut || canvas.expired || !canvas.showExpiryReminder);
        settle();
    }

    static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static Displayable current() {
        return access().getCurrent();
    }

    static String title() {
        Displayable d = current();
        return d == null ? null : d.getTitle();
    }

    /** Runs r on the event thread and waits for it and for the repaints it asks for. */
    static void onEventThread(Runnable r) {
        display.callSerially(r);
        settle();
    }

    /** Waits until the event thread has handled what is queued so far, four times over: commands and setCurrent queue more. */
    static void settle() {
        // This runs four rounds because a handled command can queue more work through callSerially
        // or setCurrent. It stops early once the MIDlet is destroyed.
        for (int i = 0; i < 4 && !destroyed(); i++) {
            CountDownLatch done = new CountDownLatch(1);
            display.callSerially(done::countDown);
            // Checking destroyed() lets the wait end after an exit instead of timing out.
            waitFor(() -> done.getCount() == 0 || destroyed());
        }
    }

    static boolean destroyed() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    static void waitFor(BooleanSupplier condition) {
        // Waits time out after 10 seconds. The failure message lists the current screen and the
        // reader flags.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: " + current() + " showing " + DawahCanvas.showingPage + " menu " + DawahCanvas.menuMode + " reading " + DawahCanvas.readingMode);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Presses a key of the current screen, by game action. */
    static void key(int gameAction) {
        // This works only while a Canvas is current, since it maps the game action to that
        // device's key code.
        Canvas c = (Canvas) current();
        keyCode(c.getKeyCode(gameAction));
    }

    static void keyCode(int keyCode) {
        access().keyPressed(keyCode);
        access().keyReleased(keyCode);
        settle();
    }

    static void tap(int x, int y) {
        access().pointerPressed(x, y);
        access().pointerReleased(x, y);
        settle();
    }

    /** Chooses the command of the current screen with this label, as the soft keys do. */
    static void command(String label) {
        Command[] found = new Command[1];
        Displayable d = current();
        // Lookup and action run together on the event thread, so the screen cannot change between
        // them. d is the screen that was current at the call.
        onEventThread(() -> {
            found[0] = find(label);
            if (found[0] != null) {
                access().commandAction(found[0], d);
            }
        });
        // This is read after onEventThread, whose settle has waited for the lookup to run.
        if (found[0] == null) {
            throw new AssertionError("no command " + label + " on " + d);
        }
    }

    static boolean hasCommand(String label) {
        boolean[] found = new boolean[1];
        onEventThread(() -> found[0] = find(label) != null);
        return found[0];
    }

    /** On the event thread: the command of the current screen with this label. */
    private static Command find(String label) {
        // The first command with the label wins. That matters where two commands share a label,
        // such as "Open" or "Index".
        for (Object o : access().getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) o).getCommand();
            if (c.getLabel().equals(label)) {
                return c;
            }
        }
        return null;
    }

    /** Opens a topic by Jump to Topic and waits for the reader. */
    static void open(int topic) {
        command("Jump to Topic");
        ((TextField) ((Form) current()).get(0)).setString(String.valueOf(topic));
        command("Ok");
        waitForPage();
    }

    static void waitForPage() {
        // Both conditions are needed, because showingPage alone can be true while another screen
        // is still current.
        waitFor(() -> DawahCanvas.showingPage && current() == canvas);
        try {
            Thread.sleep(50); // the loader's last lines after showingPage: its commands and setCurrent
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        settle();
    }

    /** The canvas as it paints itself now, as RGB pixels. */
    static int[] screen() {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        int[] pixels = new int[w * h];
        // The canvas paints into an offscreen image on the event thread, so this does not race the
        // canvas's own paint.
        onEventThread(() -> {
            Image image = Image.createImage(w, h);
            Graphics g = image.getGraphics();
            canvas.paint(g);
            image.getRGB(pixels, 0, w, 0, 0, w, h);
        });
        return pixels;
    }

    static boolean shows(int rgb) {
        for (int p : screen()) {
            // getRGB returns ARGB, so the alpha byte is masked off before comparing.
            if ((p & 0xFFFFFF) == rgb) {
                return true;
            }
        }
        return false;
    }

    /** A private int of the canvas, such as the index screen it shows. */
    static int field(String name) {
        // A field that is not an int fails here with a ClassCastException.
        return (Integer) field(canvas, DawahCanvas.class, name);
    }

    static Object field(Object target, Class<?> type, String name) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(name);
            // setAccessible is needed to read private fields.
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
