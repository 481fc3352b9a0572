/*
 * Starts the reader and turns each soft-key command into a call on its single DawahCanvas. The
 * first startApp builds the canvas, gives it Exit and Index, registers this MIDlet as its listener
 * and shows it. Each command that arrives is queued with callSerially and later dispatched in
 * handleCommand by object identity. Both Index commands, Back and Options all lead to showIndex,
 * and both Open commands lead to confirmSelection. The static instance lets exitApp end the MIDlet
 * from code that holds no reference to it.
 */
package com.garraren;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GarraRen extends MIDlet implements CommandListener {

    /**
     * Set by the constructor; exitApp needs a constructed MIDlet, since it dereferences this
     * field.
     */
    private static GarraRen instance = null;

    /**
     * Stays null until the first startApp; the guard there relies on it to build the canvas only
     * once.
     */
    DawahCanvas canvas = null;

    /**
     * In MIDP a lower priority number ranks higher, so Exit (9) and About (8) sort after the
     * navigation commands.
     */
    public final Command exitCommand = new Command("Exit", Command.EXIT, 9);
    public final Command indexCommand = new Command("Index", Command.SCREEN, 1);
    /**
     * Has the same label and type as indexCommand but is a separate object; handleCommand compares
     * by reference and sends both to showIndex.
     */
    public final Command indexSecondaryCommand = new Command("Index", Command.SCREEN, 1);
    public final Command backCommand = new Command("Back", Command.BACK, 1);
    public final Command optionsCommand = new Command("Options", Command.SCREEN, 1);
    public final Command openTopicCommand = new Command("Open", Command.OK, 1);
    public final Command openCommand = new Command("Open", Command.OK, 1);
    public final Command aboutCommand = new Command("About", Command.SCREEN, 8);
    public final Command gotoBookmarkCommand = new Command("Go to Bookmark", Command.SCREEN, 2);
    public final Command saveBookmarkCommand = new Command("Save Bookmark", Command.SCREEN, 2);
    public final Command gotoStartCommand = new Command("Go to Start", Command.SCREEN, 3);
    public final Command gotoEndCommand = new Command("Go to End", Command.SCREEN, 4);
    public final Command jumpToTopicCommand = new Command("Jump to Topic", Command.SCREEN, 5);
    public final Command zoomInCommand = new Command("Zoom In", Command.SCREEN, 6);
    public final Command zoomOutCommand = new Command("Zoom Out", Command.SCREEN, 7);

    public GarraRen() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again when the MIDlet resumes from pause; returning here keeps the
        // existing canvas and its reading state.
        if(canvas != null)
            return;
        canvas = new DawahCanvas(Display.getDisplay(this), this);
        canvas.addCommand(exitCommand);
        canvas.addCommand(indexCommand);
        canvas.setCommandListener(this);
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static void exitApp() {
        // destroyApp is empty, and notifyDestroyed is what tells the platform the MIDlet has
        // ended.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    public void commandAction(final Command c, Displayable d) {
        //commands run on the event thread, in turn with paint()
        Display.getDisplay(this).callSerially(new Runnable() {
            public void run() {
                handleCommand(c);
            }
        });
    }

    private void handleCommand(Command c) {
        // Commands are matched with ==, not by label; a command matching none of these branches is
        // ignored.
        if(c == exitCommand)
            exitApp();
        else if(c == indexCommand || c == indexSecondaryCommand || c == backCommand || c == optionsCommand)
            canvas.showIndex();
        else if(c == openTopicCommand || c == openCommand)
            canvas.confirmSelection();
        else if(c == aboutCommand)
            canvas.openAbout();
        else if(c == gotoBookmarkCommand)
            canvas.openGotoBookmark();
        else if(c == saveBookmarkCommand)
            canvas.openSaveBookmark();
        else if(c == gotoStartCommand)
            canvas.goToStart();
        else if(c == gotoEndCommand)
            canvas.jumpToEnd();
        else if(c == jumpToTopicCommand)
            canvas.openJumpForm();
        else if(c == zoomInCommand)
            canvas.zoomIn();
        else if(c == zoomOutCommand)
            canvas.zoomOut();
    }
}
