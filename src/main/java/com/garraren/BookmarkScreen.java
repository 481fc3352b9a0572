/*
 * Lists fifteen bookmark slots stored as string records keyed "bmark0" to "bmark14", each holding
 * "chapter,page,label". The constructor sets goto or save mode and starts a thread that reads
 * every slot into bookmarkData and a display label, then passes the labels to the inherited list.
 * In goto mode, choosing a slot moves the reader canvas to the saved position and starts loading.
 * In save mode it writes the reader's current position, asking first before replacing a filled
 * slot. List entry n always maps to slot n - 1.
 */
package com.garraren;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

public class BookmarkScreen extends ReaderCanvas implements Runnable, CommandListener
{
    private  DawahCanvas reader;

    private int slotCount = 15;
    /**
     * Raw record text per slot, null when the slot is empty; bookmarkLabels holds the matching
     * display text at the same index.
     */
    private String[] bookmarkData=new String[slotCount];
    private String[] bookmarkLabels=new String[slotCount];
    static int MODE_GOTO=1,MODE_SAVE=2;
    int mode=0;
    String title=null;

    private final Command selectCmd = new Command("Select", Command.SCREEN, 1);
    private final Command yesCmd = new Command("Yes", Command.OK, 1);
    private final Command noCmd = new Command("No", Command.CANCEL, 1);
    private final Command cancelCmd = new Command("Cancel", Command.BACK, 2);

    private final StringItem overwriteText = new StringItem("", "Overwrite existing bookmark?");
    private Form overwriteForm = null;


    /**
     * Opened by the constructor, used for saves, and closed on Cancel or after a jump.
     */
    RecordStore recordStore = null;


    public BookmarkScreen(DawahCanvas control,int i_mode)
    {
        super(control);

        recordStore = RecordStoreHelper.openStore();

        reader = control;
        mode=i_mode;
        title="Goto Bookmark";
        addCommand(selectCmd);
        addCommand(cancelCmd);
        if(mode==BookmarkScreen.MODE_SAVE)
        	title="Save Bookmark";
        setCommandListener(this);
        // titleText is a static field on ReaderCanvas, so the last screen constructed decides the
        // title shown.
        ReaderCanvas.titleText = title;
        super.setColumns(1);
        
        // Started last, after mode, title and commands are set; the list has no labels until the
        // thread calls setItems and repaint.
        new Thread(this).start();
    }

    public void paint(Graphics g)
    {
        super.setColumns(1);
        super.paint(g);
    }

    public void run()
    {
    	loadLabels();
    	
    	repaint(); 
    }

    public void commandAction(Command c, Displayable s)
    {
        if(c==cancelCmd)
        {
            reader.display.setCurrent(reader);

            try{RecordStoreHelper.closeStore(recordStore);}
            catch(Exception e){}
        }
        else if(c==selectCmd)
        {
            if(mode==BookmarkScreen.MODE_GOTO)
                jumpToBookmark();
            else if(mode==BookmarkScreen.MODE_SAVE)
                saveBookmark(false);
        }
        else if(c==yesCmd)
            saveBookmark(true);
        else if(c==noCmd)
        {
        	reader.display.setCurrent(this);
        }
    }

    public final  void keyPressed(int keyCode)
    {
        super.keyPressed(keyCode);
        int gameAction = getGameAction(keyCode);
        // Navigation keys are already handled by super; only the raw codes 10 and 13 or a select
        // game action act on the current slot.
        if(keyCode == 10 || keyCode == 13)
        {
            if(mode==BookmarkScreen.MODE_GOTO)
                jumpToBookmark();
            else if(mode==BookmarkScreen.MODE_SAVE)
            	saveBookmark(false);
        }
        else switch(gameAction)
        {
            case FIRE:
            case KEY_POUND:
            case KEY_STAR:
        	if(mode==BookmarkScreen.MODE_GOTO)
                jumpToBookmark();
           	else if(mode==BookmarkScreen.MODE_SAVE)
        		saveBookmark(false);
            return;
        }
    }

    public final  void keyRepeated(int keyCode)
    {
        super.keyRepeated(keyCode);
    }

    public final  void loadLabels()
    {
        // Opens its own store handle for reading. Any exception stops the loop, and setItems still
        // receives the array, so slots not yet read keep their earlier values.
        String str="bmark";
        try
        {
            RecordStore that_store=RecordStoreHelper.openStore();
            DelimitedStringList d=null;
            for(int i=0;i<slotCount;i++)
            {
                bookmarkData[i]= RecordStoreHelper.readString(that_store, str+i, null);
                if(bookmarkData[i]!=null)
                {
                    d=new DelimitedStringList(bookmarkData[i], ',');

                    // A chapter field that does not parse leaves sura at 1. For the record
                    // "2,5,3", the label is the second chapter name plus ", Para 3"; when that
                    // text is not narrower than the screen, the label becomes "Surah 2: 3".
                    int sura=1;
                    try{sura=Integer.parseInt(d.getStringAt(0));}
                    catch(Exception e){}

                    String label=d.getStringAt(2);

                    // format string
                    if(reader.textFont.stringWidth(DawahCanvas.chapterNames[sura-1] + ", Para " + label)  < reader.screenWidth)
                        bookmarkLabels[i]=DawahCanvas.chapterNames[sura-1] + ", Para " + label;
                    else
                        bookmarkLabels[i]="Surah " + sura + ": " + label;
                }
                else
                	bookmarkLabels[i]=" <empty>";
            }
            RecordStoreHelper.closeStore(that_store);

        }
        catch(Exception e)
        {}

        super.setItems(bookmarkLabels);
    }

    private final  void jumpToBookmark()
    {
        // The current item is 1-based, so entry 1 reads slot 0.
        if(bookmarkData[getCurrentItem()-1]==null)
        {
            reader.showAlert("Bookmark not found!","No such bookmark!",1);
            return;
        }
        DelimitedStringList d=new DelimitedStringList(bookmarkData[getCurrentItem()-1], ',');
        int sura=1;
        try{sura=Integer.parseInt(d.getStringAt(0));}
        catch(Exception e){}
        String x=d.getStringAt(1);
        reader.currentChapter=sura;
        // A page field that does not parse falls back to page 1; loadedPart is set to the same
        // value before loading starts.
        try{reader.currentPage=Integer.parseInt(x);}
        catch(Exception e){reader.currentPage=1;}
        reader.loadedPart=reader.currentPage;
        reader.bookmarkLoading = true;

        reader.readingMode = true;
        DawahCanvas.lastChapter=sura;
        DawahCanvas.menuMode = false;
        DawahCanvas.showingPage = false;

        // The reader is made current and this screen's store is closed before loading starts.
        reader.display.setCurrent(reader);

        try{RecordStoreHelper.closeStore(recordStore);}
        catch(Exception e){}

        reader.startLoading();
        reader.repaint();
    }

    private final  void saveBookmark(boolean override)
    {
        String data="";
        // For an occupied slot without override, a Yes/No form is shown instead. Yes calls this
        // method again with override true, and No returns to this list.
        if(bookmarkData[getCurrentItem()-1]!=null&&!override)
        {
            overwriteForm = new Form("Overwrite Bookmark");
            overwriteForm.append(overwriteText.getText());
            overwriteForm.addCommand(yesCmd);
            overwriteForm.addCommand(noCmd);
            overwriteForm.setCommandListener(this);

            reader.display.setCurrent(overwriteForm);

            return;
        }
        try
        {
            // Example: chapter 3, page 12 and page label 4, saved from entry 3, writes "3,12,4" to
            // "bmark2".
            data = reader.currentChapter + ","
                    + reader.currentPage + ","
                    + reader.currentPageLabel();
            RecordStoreHelper.writeStringRecord(recordStore, "bmark" + (getCurrentItem()-1), data);
        }
        catch(Exception e)
        {
            // After a failed write, the labels are reloaded and the list stays on screen; after a
            // successful write, the labels are reloaded and the reader canvas is shown again.
            e.printStackTrace();

            reader.showAlert("Could not save bookmark! Make sure there's enough space.", "Bookmark not set", 1);

            loadLabels();
            return;
        }

        loadLabels();
        reader.display.setCurrent(reader);
    }

    /**
     * All pointer handling is passed unchanged to the inherited list.
     */
    public void pointerPressed(int x, int y)
    {
        super.pointerPressed(x, y);
    }

    public void pointerReleased(int x, int y)
    {
        super.pointerReleased(x, y);
    }

    public void pointerDragged(int x, int y)
    {
        super.pointerDragged( x, y);
    }
}
