/*
 * Runs a paged reader on a MIDP GameCanvas, switching among a splash image, a chapter index and
 * rendered pages through static mode flags shared by paint, the input handlers and other classes.
 * Layout runs on the first paint and after each zoom, fixing fonts, one or two index columns, and
 * per-chapter wrap tables when titles are too wide. Choosing a chapter starts a ChapterLoader on
 * its own thread when it differs from lastChapter, and PageRenderer draws from the shared static
 * page and line tables. Expiry is checked at construction, and the font size persists in a
 * RecordStore. Built-in tables drive right-to-left glyph shaping and drawing.
 */
package com.garraren;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Acts as the CommandListener for the expiry and jump forms it builds; commands added to the
 * canvas itself come from the GarraRen instance passed in.
 */
public class DawahCanvas extends GameCanvas implements CommandListener {

	public Display display;
    private PageRenderer renderer;

    /**
     * Read once when the class loads; it only appears in the reminder text.
     */
    public static String expiryDate = Messages.expiryDate;
    /**
     * Replaced with a new ChapterLoader on every startLoading call.
     */
    public ChapterLoader progressTask = null;

	public int rowHeight;
	public int threeDigitWidth;
	/**
	 * 1-based chapter number, so chapterNames[currentChapter - 1] is its title; static, so other
	 * classes reach it through the class.
	 */
	public static int currentChapter;
    /**
     * Chapter last handed to the loader; comparing it with currentChapter decides whether a
     * selection must start loading, and zoom sets it to -1 so that comparison always differs.
     */
    public static int lastChapter;
	public static String chapterTitle = null;
	public static int lastLine;
    /**
     * Pages in the loaded chapter; bounds DOWN paging and is the scroll bar item count in reading
     * view.
     */
    public static int pageCount;

    public static int currentPage;
	public int columns;
	public int bottomY;
	public int leftMargin;
	public int lineNumberWidth;
    /**
     * Bytes of the loaded chapter that shapeChar reads; zoom drops it before reloading.
     */
    public static byte[] pageData;

    /**
     * Fixed-capacity per-line tables for the loaded chapter, static and public so they are reached
     * through the class rather than an instance.
     */
    public static char[] lineKinds = new char[11800];
    public static int[] offsets = new int[11800];
    /**
     * Indexed by 1-based page number; jumpToPara and currentPageLabel also read the entry after a
     * page to find where that page ends.
     */
    public static short[] pageStarts = new short[4000];
    public static short[] lineParts = new short[11800];
    /**
     * First line of each paragraph; jumpToPara adds 1 before comparing it with pageStarts.
     */
    public static short[] paraFirstLines = new short[300];

    public static int paraCount;
    public static int dataLength;
	/**
	 * Set when a press lands on the scroll bar handle; pointerDragged only scrolls while it is
	 * set.
	 */
	private boolean touchHeld = false;
	/**
	 * Set by any drag and cleared at the end of pointerReleased; while set, chapterAt leaves the
	 * selected column alone.
	 */
	private boolean dragging = false;
	/**
	 * Chapter under the last press in the index; a release opens it only if it lands on the same
	 * chapter.
	 */
	private int touchedIndex = 0;

	public int loadedPart = 1;
	
	public static short [] partCounts = {1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1};
	
	public Form expiryForm = null;
	/**
	 * Consumed by the first paint, which clears it and shows expiryForm.
	 */
	public boolean showExpiryReminder = false;
	
	public int fontLineHeight;
	public int smallLineHeight;
	/**
	 * Upper bound on the bytes readFully reads; the constructor sets it to 38000.
	 */
	public int bufferSize = 0;

    /**
     * Number of index screens, not pages of text: layout derives it from the chapter count and
     * rows per screen.
     */
    private int pagesPerScreen;
	private int numberX;
	private int rightNumberX;
	/**
	 * 1-based index screen currently shown.
	 */
	private int screenPage;
	private int headerHeight;
	private int bottomLimit;
	/**
	 * Index rows that fit between the title and bottomLimit.
	 */
	private int linesPerScreen;
	public int textX;
	private int secondColumnX;
	public Image selectorImage;
	
	private Image titleImage;
	private Image ampersandImage;

	/**
	 * X of the selector image: 0 for the left column, secondColumnX-4-2-lineNumberWidth for the
	 * right one; RIGHT, chapterAt and updateScroll use the same formula.
	 */
	private int scrollOffsetX;
	/**
	 * Y of the selector image; the top row sits at headerHeight + fontLineHeight/2 - 6 and each
	 * row adds fontLineHeight.
	 */
	private int cursorY;
	private int titleWidth;
	/**
	 * 1 or 2; it is also the step between chapter numbers on adjacent rows, and shifting by
	 * columnMode-1 multiplies or divides by two only in two-column mode.
	 */
	private int columnMode = 2;
    
	/**
	 * Y just below the last index row drawn; pointer taps at or below it are ignored.
	 */
	private int contentBottom = 0;
	private int longestLineWidth=0;
    
    /**
     * Cleared by zoom; paint runs layout whenever it is false.
     */
    public boolean laidOut = false;
    /**
     * With showingPage and menuMode this picks the view; paint draws nothing while readingMode is
     * set with neither showingPage nor menuMode, the state a chapter selection leaves before
     * startLoading.
     */
    public static boolean readingMode;
    public static boolean showingPage;
    public static boolean menuMode;
    public boolean splashVisible;
    /**
     * When set, reselecting a chapter keeps currentPage instead of resetting it to 1; paint clears
     * it after each rendered page.
     */
    public boolean inPageFlag;
    /**
     * Set by zoom so layout keeps the index position and calls updateScroll; the next full paint
     * clears it.
     */
    public boolean resizing = false;

    GarraRen commands = null;
    public ScrollBar scrollBar;
    public int scrollBarWidth;

	public int screenWidth;
	public int screenHeight;

	private int titleHeight;
    boolean expired = false;
    private Form expiredForm = null;
    public int fontSizeSetting = 8;
	public int menuHeight;
	public Font textFont;
	public Font smallFont;
	public Font titleFont;
	/**
	 * Half the width of "55", part of leftMargin.
	 */
	int pageNumberPad = 0;
	public int selectedIndex = 0;
	public boolean bookmarkLoading = false;
	/**
	 * Width of each character code 0 to 126 in textFont, filled by layout; the wrapped index
	 * measures titles byte by byte through it.
	 */
	public static short[] charWidths= new short[127];
	public static short[] smallCharWidths= new short[127];

    /**
     * The three Ok commands are told apart by identity in commandAction, even though their labels
     * match.
     */
    private final Command okCommand = new Command("Ok", Command.OK, 1);
    private final Command okCommand2 = new Command("Ok", Command.OK, 1);
    private final Command jumpOkCommand = new Command("Ok", Command.OK, 1);
    private final Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
    private TextField chapterInput = null;
    private final Command backCommand = new Command("Back", Command.CANCEL, 2);

    public BookmarkScreen bookmarkScreen = null;
    public AboutMenu aboutScreen = null;
    public List chapterList = null;

    /**
     * 54 titles; a chapter number is its index plus 1, and this length bounds every chapter number
     * and index-screen calculation.
     */
    public static final String[] chapterNames = {"Aids and homosexuality", "Arabs and arabia", "Abraham", "Absurdities",
            "Alcohol", "Apostasy", "Baca is mecca", "Bastard", "Circumcision", "Contradictions", "David", "Elohim",
            "Genealogy of jesus", "God", "God with a small'g'", "God - contradictions", "God",
            "God - more contradictions", "Holy ghost", "Incest", "Ishmael or isaac?", "Israelites", "Jehovah",
            "Jeremiah", "Jesus (pbuh)", "Jesus (pbuh) a 'god'?", "Jesus (pbuh) a racist", "Jesus (pbuh) sundry tidbits",
            "Jews", "Keturah", "Massacre", "Melchidesek", "Messiah translated 'christ'", "Muhummed (pbuh)", "ONANISM",
            "Original sin", "Paul", "Pigs", "Polygamy", "Prophesies", "Prophets (but Naked)", "Rape", "Sabbath",
            "Sarah", "Slavery", "Sodomy", "Sons of God", "Swine", "Trinity", "Whorring", "Wine", "Women", "Word of God",
            "Worship"};

    /**
     * Decides the expiry state first, then resets the static view state, since static fields keep
     * their values from any earlier instance.
     */
    public DawahCanvas(Display display, GarraRen commands) {
    	// false means game keys are not suppressed, so every key press reaches keyPressed.
    	super(false);
        
        this.display = display;
        this.commands = commands;
        this.renderer = new PageRenderer(this);

        Date dte = new Date(); 
        // Ten days in milliseconds: 10*24*60*60*1000 = 864,000,000, which fits in an int before
        // widening to long.
        long reminderPeriod = 10*24*60*60*1000;
        
        Date d = Messages.expiryCalendar.getTime();
        
        // At or past the expiry instant the copy is expired: the form is shown at once, its Ok
        // exits the app, and later entry points return early while expired is set.
        if(dte.getTime()>=d.getTime()){
        	//copy expired
           expired = true;
            this.expiredForm = new Form("Copy has expired");
            this.expiredForm.append("Your copy has expired." +
                    " Please get a FREE update from www.appvendor.example using your login details");
            this.expiredForm.addCommand(okCommand);
            this.expiredForm.setCommandListener(this);
            
            this.display.setCurrent(this.expiredForm);
        }else if(dte.getTime()+reminderPeriod>=d.getTime()){
        	//alert about expiry
        	showExpiryReminder = true;
            // Within ten days of expiry the reminder form is only built here; paint shows it once
            // and its Cancel returns to the canvas.
            this.expiryForm = new Form("Expiry Reminder");
            this.expiryForm.append("This copy will expire on " + expiryDate + "." +
                    " Please make sure you obtain a FREE update from the " +
                    "membership section at www.appvendor.example. " +
                    "Simply download the program again and install over this version.");
            this.expiryForm.addCommand(cancelCommand);
            this.expiryForm.setCommandListener(this);
        }
		inPageFlag = false;
        this.splashVisible = true;
        chapterTitle = null;
        lastChapter = 0;
        paraCount = 0;
        dataLength = 0;
        currentPage = 1;
        showingPage = false;
        currentChapter = 1;
        readingMode = false;
        menuMode = false;
        linesPerScreen = 1;
        menuHeight = 12;
        rowHeight = 116;
        screenPage = 1;
        
        // Restores the saved size, 8 when none is stored; the value goes straight to Font.getFont,
        // where MIDP defines 8 as small, 0 as medium and 16 as large.
        fontSizeSetting = this.loadFontSize();
		bufferSize = 38000;
    }
    
    /**
     * Public hook that lets other classes schedule a repaint.
     */
    public final void repaintNow() {
    	this.repaint();
	}
    
    /**
     * Recomputes every font, metric, image and index table from the current size setting; the
     * Graphics argument is not read, so zoom can pass whatever paint last saved.
     */
    private final void layout(Graphics g) {
        
    	// Dropped first, so a failed image load leaves null rather than an image from an older
    	// layout; chapterList is dropped too.
    	selectorImage = ampersandImage = titleImage = null;
    	chapterList = null;

		//set font
		textFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,fontSizeSetting);
		smallFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,fontSizeSetting);
        this.screenWidth = getWidth();
        this.screenHeight = getHeight();
        // Reference width of the widest index line: a two-digit number plus the title at index 27;
        // it decides whether titles must wrap.
        longestLineWidth = textFont.stringWidth("10 "+chapterNames[27]);
        pageNumberPad = textFont.stringWidth("55")>>1;
		
        // The scroll bar is rebuilt for the current screen size, and its width is subtracted in
        // every available-width test below.
        scrollBar = new ScrollBar(this.screenWidth, screenHeight, 0);
        scrollBarWidth = scrollBar.getBarWidth();
		
		// If one image fails, the rest in this try are skipped and stay null; the trace is printed
		// and layout carries on.
		try {
            selectorImage = Image.createImage("/images/selector.png");
            titleImage = Image.createImage("/images/title.png");
            ampersandImage = Image.createImage("/images/ampersand.png");
			
        } catch (IOException ex) {
            ex.printStackTrace();
        }
		
		//char widths
		for(short i=0;i<127;i++) {
			// Plain and bold widths are cached side by side for the same codes.
			charWidths[i] = (short)textFont.charWidth((char)i);
			smallCharWidths[i] = (short)smallFont.charWidth((char)i);
		}
		
        //checking column
        String aya = "99 When heart is filled with emotion  99 When heart is filled with emotion";
        columnMode = 2;
        int ayaWidth = textFont.stringWidth(aya) + 5;
        
        if(screenWidth<176||ayaWidth>screenWidth-scrollBarWidth) {
            
			columnMode = 1;
        }
		
		// Screens 128 wide or less use the small bold title font; wider ones use medium.
		if(screenWidth<=128) {
			
			titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
			titleHeight = titleFont.getHeight();
			titleWidth = titleFont.stringWidth("Mobile Dawah Kit");
			
		}else {
			
			titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			titleHeight = titleFont.getHeight();
			titleWidth = titleFont.stringWidth("Mobile Dawah Kit");
		}
		
        fontLineHeight = textFont.getHeight();
		smallLineHeight = smallFont.getHeight();
		
		// Height of the bottom band that holds the chapter title in reading view.
		menuHeight = fontLineHeight+3;
		
		threeDigitWidth = textFont.stringWidth("288");
		// Page margin: pageNumberPad plus half the width of 'A' (code 65).
		leftMargin = pageNumberPad+(charWidths[65]>>1);
		bottomY = screenHeight - menuHeight;
		columns = 2;
        
		// Lowest usable y for index rows: screen height minus the title height and 2 pixels.
		bottomLimit = screenHeight-(titleHeight+2);

		headerHeight = titleHeight;
		// Rows per screen round down unless less than a pixel of a row would be lost: bottomLimit
		// 200 with 16-pixel rows gives 12 (remainder 8), but 207 gives 13 because the remainder 15
		// is at least 16-1.
		linesPerScreen = bottomLimit/fontLineHeight;
		if(bottomLimit%fontLineHeight>=fontLineHeight-1)
			linesPerScreen++;
		
		// Numbers get room for three digits, so text starts at 5 + width of "288" + 2.
		lineNumberWidth = threeDigitWidth;
		numberX = 5;
		textX = numberX+lineNumberWidth + 2;
 		// The right column's number sits just past mid-screen, shifted right by half of textX and
 		// left by the scroll bar; its title starts a number width plus 2 after it.
 		rightNumberX = (screenWidth>>1) + (textX>>1) -2 - scrollBarWidth;
            
            secondColumnX = rightNumberX + lineNumberWidth + 2;
		
            // Index screens needed, rounded up: 54 chapters at 12 rows gives 54/12 = 4, raised to
            // 5, in one column, and 27/12 = 2, raised to 3, in two.
            if(columnMode==1){
                pagesPerScreen = chapterNames.length / linesPerScreen;
                if((pagesPerScreen*linesPerScreen)<chapterNames.length)
                    pagesPerScreen ++;
            }else{
                pagesPerScreen = (chapterNames.length>>1) / linesPerScreen;
                if((pagesPerScreen*linesPerScreen)<chapterNames.length/2)
                    pagesPerScreen ++;
                
            }
            
            // A fresh layout returns to the first index screen and chapter with the selector on
            // the top row; a resize keeps them and repositions through updateScroll at the end.
            if(!resizing) {
            screenPage = 1;
            currentPage = 1;
            currentChapter = 1;
			  scrollOffsetX = 0;
			  cursorY = headerHeight+(fontLineHeight>>1) - 6;
                
            }
		
        laidOut = true;

            // Builds images for glyph codes 160 to 254 into the static array indexed by code-160;
            // every layout rebuilds them.
            for(short i=0;i<95;i++){
            glyphImages[i] = buildGlyph((short)(160+i));
            }

            lineBuffer = new byte[400];
            
            // Wrapped index mode: when the reference width does not fit beside the numbers and
            // scroll bar, each chapter gets its index screen, a two-row flag and its row within
            // the screen, using the same fit limits paint uses.
            if(longestLineWidth>=this.screenWidth-scrollBarWidth-5-textX) {
			//pre-process for multi-lines
			    int pdy = headerHeight;
			    int li = 0;
                int pgCot = 0;
                int i =0;

            for(i=0;i<chapterNames.length;i++){
                        // Stored before the overflow test, so the chapter that fills a screen
                        // still belongs to it.
                        chapterFirstLine[i] = (short)li;
				if(textFont.stringWidth(chapterNames[i])>=this.screenWidth-scrollBarWidth-5-textX) {
					
					// A title too wide for one row takes two, so both the y and the row count
					// advance by two.
					lineWrapFlags[i] = 1;
					lineIndexInPage[i] = (short)pgCot;
					pdy += (fontLineHeight<<1);
					pgCot++;
					pgCot++;
                    
					// The screen ends when another row would pass screenHeight-headerHeight;
					// pageBreaks[li] then gets i+1, the zero-based index of the next screen's
					// first chapter and the 1-based number of this screen's last chapter.
					if(pdy+fontLineHeight>screenHeight-headerHeight) {
						pdy = headerHeight;
						pgCot = 0;
						pageBreaks[li] = (short)(i+1);//pass the page break
						li++;
					}
                    
				}else {
					lineWrapFlags[i] = 0;
					pdy += fontLineHeight;
					lineIndexInPage[i] = (short)pgCot;
					pgCot++;
					if(pdy+fontLineHeight>screenHeight-headerHeight) {
						pdy = headerHeight;
						pageBreaks[li] = (short)(i+1);//pass the page break
						pgCot = 0;
						li++;
					}
				}
			}
			
			// After the loop i equals the chapter count; li is advanced, that count stored in the
			// new slot, and li becomes the number of index screens. Readers treat a zero
			// pageBreaks entry as the end of the list.
			pageBreaks[++li] = (short)i;
			
			pagesPerScreen = li;
			
		}
            // After a resize the selector is placed on currentChapter under the new metrics.
            if(resizing)
			  this.updateScroll();
    }
	
	private boolean loadSavedChapter() {
		RecordStore store = null;
        
        try {
			 
             store = RecordStore.openRecordStore("DWKIT_record", true);
             
				byte[] data;
				for(short i=1;i<=store.getNumRecords();i++){
					data = store.getRecord(i);
					
					if(data[0]==18){
						int currentlyOpen = data[1];
						if(currentlyOpen>=10) {
							saveChapterRecord(0);
							return true;
						}
						
						//increment chapter
						currentlyOpen++;
						saveChapterRecord(currentlyOpen);
						return false;
					}
                    
				}
			
        } catch (Exception ex) {
		}finally {
			try{
				if(store!=null)
					store.closeRecordStore();
				}catch(Exception ex){}
        }
        
		 //could not find record; create new
		 saveChapterRecord(0);
		 return true;
	}
	
	private void saveChapterRecord(int chapterNumber) {
       RecordStore store = null;
        
        try {
			byte[] newRecord =  new byte[]{(byte)18, (byte)chapterNumber};
             
             store = RecordStore.openRecordStore("DWKIT_record", true);
			if(store.getNumRecords()==0)
				store.addRecord(newRecord,0,newRecord.length);
			else {
				
				boolean found = false;
					for(short i=1;i<=store.getNumRecords();i++){
						if(store.getRecord(i)[0]==18){
							store.setRecord(i,newRecord,0,newRecord.length);
							found = true;
							break;
						}
					}
				
				if(!found)
					store.addRecord(newRecord,0,newRecord.length);
			}
        } catch (Exception ex) {
		}finally {
			try{
				if(store!=null)
					store.closeRecordStore();
			}catch(Exception ex){}
        }
	}
	
    /**
     * Draws the splash, the reading view or the index as the mode flags require; every exception
     * is caught and printed, so a failed paint never escapes.
     */
    public final void paint(Graphics g) {
		// Saved so zoomIn and zoomOut have a Graphics to hand layout outside a paint.
		currentGraphics = g;
        try {
			if(!readingMode||showingPage||menuMode){
				// The expiry forms take over the display: the reminder flag is cleared first so it
				// appears once, while the expired form is shown on every paint.
				if(expired||showExpiryReminder){
                    //display expired form and return
                    if(showExpiryReminder){
                        showExpiryReminder = false;
                        
                        this.display.setCurrent(expiryForm);
                    }else{
                        
                        this.display.setCurrent(expiredForm);
                    }
                    return;
                }
                
                // Layout is lazy, running on the first paint and again after zoom clears laidOut.
                if(!laidOut) {
                    this.layout(g);
                    laidOut = true;
                    
                }
                
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, this.screenWidth, screenHeight);
                
                // titleImage is nulled when the splash is left, so reaching here without it reruns
                // layout to reload it; the image is centred with fixed offsets for a 111 by 114
                // picture.
                if(splashVisible) {
                    if(titleImage==null)
                        this.layout(g);
                    g.drawImage(titleImage, (this.screenWidth-111)>>1, (screenHeight-114)>>1, Graphics.LEFT|Graphics.TOP);
                    
                }else{
                    
                    // The canvas commands are adjusted on every non-splash paint so they match the
                    // view being drawn.
                    removeCommand(commands.backCommand);
                    removeCommand(commands.indexCommand);
                    this.addCommand(commands.indexSecondaryCommand);
                    
                    // Reading view: the renderer draws the page, then a separator above the bottom
                    // band, the chapter title inside it and a scroll bar over the chapter's pages.
                    if(readingMode&&showingPage&&!menuMode){
                        removeCommand(commands.openTopicCommand);
                        this.addCommand(commands.saveBookmarkCommand);
                        
                        if(showingPage)
							renderer.renderPage(g);
                        inPageFlag = false;
                        g.setColor(0);
                        g.drawRect(0, screenHeight-menuHeight, screenWidth-scrollBarWidth-1, 0);
						g.setColor(0x666666);
                        g.setFont(textFont);
                        // The title is rebuilt on every paint as "n. name" from currentChapter.
                        chapterTitle = currentChapter+". "+ chapterNames[currentChapter - 1];
                        if(chapterTitle!=null&&chapterTitle.length()!=0)
                            g.drawString(chapterTitle, 4, screenHeight-(menuHeight>>1) - (fontLineHeight>>1), 0);
                        
                        scrollBar.setItemCount(pageCount);
                        scrollBar.setPosition(currentPage);
						scrollBar.paint(g);
                    }
                    
                    
                    // Index view: title, visible chapters with green numbers, the selector image
                    // and a scroll bar over index screens.
                    if(menuMode) { //chapter selection
                        
                        this.removeCommand(commands.saveBookmarkCommand);
                        g.setColor(0x009910);
						
						g.setFont(titleFont);
						if(screenWidth<=128)
							g.drawString("Mobile Dawah Kit",(screenWidth-titleWidth-scrollBarWidth)>>1, 1, 0);
						else
							g.drawString("Mobile Dawah Kit",(screenWidth-titleWidth)>>1, 1, 0);
                        
                        
                        // First chapter index on this screen: with 12 rows, screen 2 starts at
                        // index 24 in two columns and at 12 in one.
                        int itemIndex = (screenPage-1)*(linesPerScreen<<1);
                        if(columnMode==1) {
                            itemIndex = (screenPage-1)*linesPerScreen;
                        }
                        
                        int i=0;
                        int pdy = itemIndex;
                        int dy = headerHeight;
                        g.setFont(textFont);
						
						
						// Titles wrap when the reference width exceeds the room beside the
						// numbers; the result is kept in wrappedMode, which the key and pointer
						// handlers branch on until the next index paint.
						if(longestLineWidth>screenWidth-scrollBarWidth-textX-5) {
							
							wrappedMode = true;
							
							// Screen p shows chapters from pageBreaks[p-2] up to pageBreaks[p-1],
							// as layout built them; screen 1 starts at 0 and an out-of-range start
							// falls back to 0.
							short startLine = (screenPage==1)?0:pageBreaks[screenPage-2];
							if(startLine>=chapterNames.length)
									startLine = 0;


							short endLine = pageBreaks[screenPage-1];
							endLine = (endLine<=0)?(short)chapterNames.length:endLine;
							int currentLine = startLine;
							
							boolean stopDrawing = false;
							
							// i counts rows, not chapters, so a wrapped title uses two of
							// linesPerScreen.
							for(i = 0 ;i<linesPerScreen;i++) {
								if(currentLine==chapterNames.length)
									break;	
								if(lineWrapFlags[currentLine]!=1)
								{
									g.setColor(0x000000);
									g.drawString(chapterNames[currentLine], textX,dy, 0);
									g.setColor(0x009910);
									g.drawString(""+(currentLine+1), numberX,dy, 0);
									dy += fontLineHeight;
									currentLine ++;
									
									// Same fit limit as layout, so the chapters drawn match the
									// precomputed screen.
									if(dy+fontLineHeight>screenHeight-headerHeight){	
										break;
									}
								}else {
									// A wrapped title is split at the last space seen before the
									// running width reaches the room available: if the limit is
									// hit at byte 20 and the last space was byte 14, bytes 0-13 go
									// on the first row with the number and bytes 15 onward on the
									// second.
									if(dy+(fontLineHeight>>1)>=screenHeight-headerHeight)
										break;
									int thisLineWidth = 0;
									int splitIndex = 0;
									String s = chapterNames[currentLine];
									byte [] b = s.getBytes();
									for(int j=0;j<b.length;j++) {
										thisLineWidth += charWidths[b[j]];
										if(b[j]==32) //temp marker for split point
											splitIndex = j;
										if(thisLineWidth>=screenWidth-scrollBarWidth-5-textX)
										{
											//split now
											g.setColor(0x009910);
                                            g.drawString(String.valueOf(currentLine+1), numberX, dy, 0);
											g.setColor(0x000000);
											g.drawString(s.substring(0, splitIndex), textX, dy, 0);
											dy+=fontLineHeight;
											// The second row counts toward the screen's row limit.
											i++;
											g.drawString(s.substring(splitIndex+1, s.length()), textX, dy, 0);
											dy+=fontLineHeight;
											
											if(dy+fontLineHeight>screenHeight-headerHeight){
												stopDrawing  = true;
											}
                                            currentLine++;
											break;
										}
										
									}
									
								}
								
								if(stopDrawing)
									break;
								
							}
							
							// Zero-based index of the last chapter drawn.
							lastVisibleIndex = currentLine - 1;
							
						}else{
							
							wrappedMode = false;
							
                            // Unwrapped: each row shows chapter index pdy on the left and, in two
                            // columns, pdy+1 on the right, numbered pdy+1 and pdy+2; pdy and the
                            // row counter both advance by columnMode.
                            for(int row=itemIndex;row<itemIndex+linesPerScreen&&i<=(linesPerScreen<<1);row++){
                                try{
                                    g.setColor(0x000000);
                                    
                                    g.drawString(chapterNames[pdy], textX, dy, 0);
                                    if(columnMode==2&&pdy+1<chapterNames.length)
                                        g.drawString(chapterNames[pdy+1], secondColumnX, dy, 0);
                                    g.setColor(0x009910);
                                    g.drawString(String.valueOf(pdy+1), numberX, dy, 0);
                                    if(columnMode==2&&pdy+1<chapterNames.length)
                                        g.drawString(String.valueOf(pdy+2), rightNumberX, dy, 0);
                                        
                                }catch(Exception ex) {
                                    // A failed draw ends the index rows but the rest of the paint
                                    // continues.
                                    ex.printStackTrace();
                                    break;
                                }
                                
                                pdy+=columnMode;
                                i+=columnMode;
                                dy += fontLineHeight;
                                
                                if(pdy>=chapterNames.length) {
                                    pdy = chapterNames.length-1;
                                    i = chapterNames.length-1;
                                }
                            }

							
						}

                        // Pointer hit tests only accept taps above this y.
                        contentBottom = dy;
                        
                        g.setColor(0);
                        g.setFont(textFont);
                        
                        // A selector left below the last drawn row, as after paging up or
                        // jumpToEnd, is moved onto that row with the same -6 offset as the top
                        // row.
                        if(cursorY>(dy - fontLineHeight)) {
							cursorY = dy - fontLineHeight + (fontLineHeight>>1) - 6;
						}
                        
                        g.drawImage(selectorImage, scrollOffsetX, cursorY, Graphics.LEFT|Graphics.TOP);
                        
                        // In the index the scroll bar counts index screens rather than chapter
                        // pages.
                        scrollBar.setItemCount(pagesPerScreen);
                        scrollBar.setPosition(screenPage);
						scrollBar.paint(g);
                        
                        
                    } //end paint menuMode
                }//end else splashvisible
                
                // Ends the resize after the first full paint with the new layout.
                if(resizing) {
                    resizing = false;
                    
                }
            }
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Handles splash dismissal, select keys and game actions; in the index each move keeps
     * currentChapter, cursorY, scrollOffsetX and screenPage in step.
     */
    public final void keyPressed(int keyCode) {
        // Any key leaves the splash: the index commands are added, chapter 1 is selected and the
        // key is otherwise consumed.
        if(splashVisible) {
           
			this.addCommand(commands.aboutCommand);
            this.addCommand(commands.openTopicCommand);
            this.addCommand(commands.gotoBookmarkCommand);
            this.addCommand(commands.gotoStartCommand);
            this.addCommand(commands.gotoEndCommand);
            this.addCommand(commands.jumpToTopicCommand);
            this.addCommand(commands.zoomInCommand);
            this.addCommand(commands.zoomOutCommand);

            splashVisible = false;
            menuMode = true;
            
			titleImage = null;
            currentChapter = 1;
            this.updateScroll();
            this.repaint();
            return;
        }
        
        int gameAction = getGameAction(keyCode);

        // Codes 10 and 13 (line feed and carriage return) and the 5 key act as select, checked
        // before game actions.
        if(keyCode==10||keyCode==13||keyCode==Canvas.KEY_NUM5) {
            if(!menuMode){
                // From reading view, select returns to the index.
                showIndex();
                
            } else {
                // Unless the same chapter is already showing, the page view is cleared and the
                // page reset to 1 (kept when inPageFlag is set); loading starts only when the
                // chapter differs from lastChapter. FIRE, pointer taps and confirmSelection repeat
                // this sequence.
                if(!showingPage||lastChapter!=currentChapter)
                {
                    showingPage = false;
                    if(!inPageFlag)
                        currentPage = 1;
                }
                readingMode = true;
                if(lastChapter!=currentChapter)
                    this.startLoading();
                lastChapter = currentChapter;
                menuMode = false;
                
            }
            
            this.repaint();
            
            return;
        }
        
        switch(gameAction) {
            case Canvas.UP:
                // Reading view: previous page, stopping at page 1.
                if(!menuMode) {
                    if(currentPage>1)
                    {
                        currentPage--;
                        scrollBar.scrollUp();
                        this.repaint();
                    }
                    
                }else{
                    if(wrappedMode) {
                        // Wrapped index: if the previous chapter is on the same screen, the
                        // selector moves up by its height, two rows when its title wraps.
                        if(currentChapter-1>0&&chapterFirstLine[currentChapter-2]==chapterFirstLine[currentChapter-1]) {
                            if(lineWrapFlags[currentChapter-2]==1)
                                cursorY -= (fontLineHeight<<1);						
                            else
                                cursorY -=fontLineHeight;			
						}else {
                            
                            //calculate if it's prev page
                            if(currentChapter-1<=0)
                                screenPage = chapterFirstLine[chapterNames.length-1]+1;
							
                            else
                                screenPage = chapterFirstLine[currentChapter-2]+1;
							//find end line
							
							short startLine = (screenPage==1)?0:pageBreaks[screenPage-2];
							// endLine is one below the screen's end, so the loop adds the heights
							// of every entry but the last, leaving the selector on the last entry
							// of the screen holding the previous chapter (the last chapter's
							// screen when starting from chapter 1).
							int endLine = pageBreaks[screenPage-1]-1;
							endLine = (endLine<=0)?chapterNames.length:endLine;

							cursorY = headerHeight+(fontLineHeight>>1) - 6;	
							
							for(int i = startLine ; i < endLine;i++) {
								if(lineWrapFlags[i]==1)
									cursorY += (fontLineHeight<<1);
								else
									cursorY += fontLineHeight;
							}
							
						}
						
					}
					else{//previously non-split
						
						// Unwrapped: move up a row unless already on the top row.
						if((cursorY-(fontLineHeight))>=headerHeight+(fontLineHeight>>1) - 6)
                            cursorY -= fontLineHeight;
						else
                        {
                            // Above the top row the previous screen is shown with the selector
                            // parked below its rows; paint then snaps it onto the last drawn row.
                            cursorY = bottomLimit + 6;
                            screenPage--;
                            
                            // From the first screen it wraps to the last; currentChapter is set
                            // past the end so the shared subtraction below lands on the last
                            // chapter, e.g. one column: 54+1 = 55, minus 1 gives 54.
                            if(screenPage<1) {
                                if(scrollOffsetX==0){
                                    currentChapter = chapterNames.length+columnMode;
                                }else{
                                    currentChapter = chapterNames.length - 1 + columnMode;
}
                                screenPage = pagesPerScreen;
                            }
                        }
					}
					
                    // One row up is columnMode chapters earlier.
                    currentChapter -= columnMode;
						
                    // Below chapter 1 wraps to the last chapter.
                    if(currentChapter<=0)
                        currentChapter = chapterNames.length;
                    
                    scrollBar.scrollUp();

                    // Unwrapped positions are then recomputed from currentChapter alone,
                    // overriding the incremental cursor changes above.
                    if(!wrappedMode)
                        this.updateScroll();
					this.repaint();
                    
                }
                
                break;
            case Canvas.LEFT:
                // LEFT and RIGHT only switch columns in a two-column index, moving one chapter
                // back or forward.
                if(menuMode&&columnMode>1&&scrollOffsetX!=0) {
                    scrollOffsetX = 0;
                    currentChapter--;
                    this.repaint();
                }
                break;
            case Canvas.RIGHT:
                // RIGHT needs a next chapter and the selector in the left column.
                if(menuMode&&columnMode>1&&currentChapter+1<=chapterNames.length&&scrollOffsetX==0) {
                    scrollOffsetX = secondColumnX-4-2-lineNumberWidth;
                    currentChapter++;
                    this.repaint();
                }
                break;
            case Canvas.DOWN:
                if(!menuMode) {
                    if(currentPage<pageCount) {
                        currentPage++;
                        scrollBar.scrollDown();
                        this.repaint();
                    }
                    
                } else {//select menu
                    
                    // Last chapter number on this screen: rows << (columnMode-1) per screen times
                    // screenPage, e.g. 12 rows, two columns, screen 2 gives 48.
                    int maxItem = (linesPerScreen<<(columnMode-1))*screenPage;
					
					if(wrappedMode) {
						// In wrapped mode the screen's pageBreaks entry is that last chapter
						// number.
						maxItem = pageBreaks[screenPage-1];
					}
					
                    // A zero end means the list end, and the value is capped at the chapter count.
                    maxItem = (maxItem==0)?chapterNames.length:maxItem;
                    if(maxItem>chapterNames.length)
						maxItem = chapterNames.length;	
					
					// If the next row's chapter is still on this screen, the selector moves down
					// by the current entry's height, two rows for a wrapped title.
					if((currentChapter+columnMode)<=maxItem) {
						if(wrappedMode) {
								
								if(lineWrapFlags[currentChapter-1]==1)
									cursorY += (fontLineHeight<<1);
								else
									cursorY += fontLineHeight;	
								
                            
						}else{
							cursorY += fontLineHeight;
						}
					}	
					else {
						// Otherwise the next screen is shown with the selector on its top row.
						cursorY = headerHeight+(fontLineHeight>>1) - 6;
						screenPage++;
						// Past the last screen it wraps to the first, presetting currentChapter so
						// the shared addition gives 1 or 2: left column 1-2+2 = 1, right column
						// 2-2+2 = 2, one column 1-1+1 = 1.
						if(screenPage>pagesPerScreen) {
							if(scrollOffsetX==0){
								currentChapter = 1 - columnMode;
							}else{
								currentChapter = 2 - columnMode;
}
                            
							screenPage = 1;
						}
						//wrap around
						
					}
			
                    
                    // One row down is columnMode chapters later.
                    currentChapter += columnMode;
                    
					scrollBar.scrollDown();

                    if(!wrappedMode)
                        this.updateScroll();
                    this.repaint();
                    
                }
                
                break;
            // FIRE behaves like the select keys above.
            case Canvas.FIRE:
            case Canvas.KEY_POUND:
            case Canvas.KEY_STAR:
                if(!menuMode){
                    showIndex();
                    
                } else {
                    if(!showingPage||lastChapter!=currentChapter)
                    {
                        showingPage = false;
                        if(!inPageFlag)
                            currentPage = 1;
                    }
                    readingMode = true;
                    if(lastChapter!=currentChapter)
                        this.startLoading();
                    lastChapter = currentChapter;
                    menuMode = false;
                    
                }
                
                this.repaint();
                break;
            // GAME_B returns from reading view to the index.
            case Canvas.GAME_B:
                if(!menuMode) {
                    showIndex();
                    this.repaint();
                }
                
                break;
                
            default:
                //ignore
        }
        
    }//end keyPressed
    
    /**
     * Only UP and DOWN auto-repeat, each repeat handled as a fresh press.
     */
    public final void keyRepeated(int keyCode) {
        
        int gameAction = getGameAction(keyCode);
        if(gameAction == Canvas.UP||gameAction == Canvas.DOWN){
            keyPressed(keyCode);
            return;
        }
    }
    
    
    /**
     * Returns the selector y for a chapter number on the current index screen.
     */
    private int yOfChapter(int chapter) {
        int pdy = headerHeight + (fontLineHeight>>1) - 6;
        // Wrapped: entries from the screen's first chapter are walked counting drawn rows; a
        // wrapped title returns the y of its first row.
        if (wrappedMode) {
            short startLine = (screenPage == 1) ? 0 : pageBreaks[screenPage - 2];
            int endLine = pageBreaks[screenPage - 1];
            endLine = (endLine <= 0) ? chapterNames.length : endLine;
            int drawn = 0;
            
            // i is the 1-based chapter number, so lineWrapFlags is read at i-1.
            for (int i = startLine + 1; i <= endLine; i++) {
                if (lineWrapFlags[i-1] == 1) {
                    drawn++;
                    if (i == chapter) return pdy + fontLineHeight * (drawn - 1);
                    drawn++;
                } else {
                    drawn++;
                }
                if (i == chapter) return pdy + fontLineHeight * (drawn-1);
            }
        }
        // Unwrapped: the chapter's offset within the screen is halved in two columns, and one is
        // subtracted for right-column or single-column chapters. E.g. two columns, screen 1: left
        // chapter 5 gives 5>>1 = 2 and right chapter 6 gives 3-1 = 2, both the third row.
        // scrollOffsetX must already match the chapter's column.
        int row = (chapter - (screenPage-1)*(linesPerScreen<<(columnMode-1))) >> (columnMode-1);
        if (scrollOffsetX > 0 || columnMode == 1) row--;
        return pdy + fontLineHeight * row;
    }
    
    /**
     * Maps a tap to a chapter number and, unless a drag is under way, moves the selector to the
     * tapped column as a side effect.
     */
    private int chapterAt(int x, int y) {
        int pdy = headerHeight + (fontLineHeight>>1) - 6;
        int row = 1;
        // Finds the 1-based row whose band from pdy to pdy+fontLineHeight holds y; a y below the
        // screen leaves row past the last one.
        while (pdy <= screenHeight) {
            if (y >= pdy && y <= pdy+fontLineHeight) break;
            pdy += fontLineHeight;
            row++;
        }
        // Wrapped: both rows of a wrapped title map to the same chapter.
        if (wrappedMode) {
            short startLine = (screenPage == 1) ? 0 : pageBreaks[screenPage - 2];
            int endLine = pageBreaks[screenPage - 1];
            endLine = (endLine <= 0) ? chapterNames.length : endLine;
            int drawn = 0;
            
            for (int i = startLine + 1; i <= endLine; i++) {
                if (lineWrapFlags[i-1] == 1) {
                    drawn++;
                    if (row == drawn) return i;
                    drawn++;
                } else {
                    drawn++;
                }
                if (row == drawn) return i;
            }
        }
        int chapter = 1;
        if (columnMode == 1) {
            // One column: the screen's first chapter plus the row; beyond the list gives -1.
            chapter = (screenPage-1)*linesPerScreen + row;
            if (chapter > chapterNames.length) chapter = -1;
        } else if (columnMode == 2) {
            // Two columns: row*2 is the right-hand chapter and the left half takes one less, e.g.
            // screen 1 row 3 gives 6 on the right and 5 on the left; a value past the list stays
            // negative.
            chapter = (screenPage-1)*(linesPerScreen<<1) + (row<<1);
            if (chapter > chapterNames.length)  chapter = -1;
            if (x >= secondColumnX-4-2-lineNumberWidth) {
                if (!dragging && chapter > 0) scrollOffsetX = secondColumnX-4-2-lineNumberWidth;
            } else {
                chapter--;
                if (!dragging && chapter > 0) scrollOffsetX = 0;
            }
        }
        return chapter;
    }
    
    /**
     * Row-to-chapter lookup for the wrapped layout only, used while dragging so the chapter at the
     * selector's y on the new screen becomes current; 0 when the row is past the screen's entries.
     */
    private int jumpRowFor(int y) {
        int pdy = headerHeight + (fontLineHeight>>1) - 6;
        int row = 1;
        while (pdy <= screenHeight) {
            if (y >= pdy && y <= pdy+fontLineHeight) break;
            pdy += fontLineHeight;
            row++;
        }
        short startLine = (screenPage == 1) ? 0 : pageBreaks[screenPage - 2];
        int endLine = pageBreaks[screenPage - 1];
        endLine = (endLine <= 0) ? chapterNames.length : endLine;
        int drawn = 0;
        
        for (int i = startLine + 1; i <= endLine; i++) {
            if (lineWrapFlags[i-1] == 1) {
                drawn++;
                if (row == drawn) return i;
                drawn++;
            } else {
                drawn++;
            }
            if (row == drawn) return i;
        }
        return 0;
    }	
    
    /**
     * A press on the handle arms scroll dragging; a press in the index body selects the chapter
     * under it and remembers it for the release.
     */
    public void pointerPressed(int eventX, int eventY){
        if(scrollBar.isOnHandle(eventX, eventY)) {touchHeld=true;}
        // Only the area between the title and the last drawn row, off the scroll bar track, counts
        // as the list.
        if(menuMode && !scrollBar.isOnTrack(eventX, eventY) && eventY>headerHeight && eventY<contentBottom) {
            touchedIndex = chapterAt(eventX, eventY);
            currentChapter = touchedIndex;
            cursorY = yOfChapter(touchedIndex);
            this.repaint();
        }
    }
    
    /**
     * Finishes a tap: leaves the splash, jumps through the scroll bar track, or opens the chapter
     * pressed earlier.
     */
    public void pointerReleased(int eventX, int eventY){
        touchHeld = false;
        if(splashVisible) {
            
			this.addCommand(commands.aboutCommand);
            this.addCommand(commands.openTopicCommand);
            this.addCommand(commands.gotoBookmarkCommand);
            this.addCommand(commands.gotoStartCommand);
            this.addCommand(commands.gotoEndCommand);
            this.addCommand(commands.jumpToTopicCommand);
            this.addCommand(commands.zoomInCommand);
            this.addCommand(commands.zoomOutCommand);

            splashVisible = false;
            menuMode = true;
            
            titleImage = null;
            currentChapter = 1;
            this.updateScroll();
            this.repaint();
            return;
        }
        
        
        // A tap on the track jumps to the matching page or index screen.
        if(scrollBar.isOnTrack(eventX,eventY)) {//region
            if(readingMode&&!menuMode) {
                currentPage = scrollBar.positionForY(eventY);
                scrollBar.setPosition(currentPage);
            } else if(menuMode) {
                // The index keeps the selection's offset within the screen: with 12 rows and two
                // columns, chapter 30 on screen 2 is offset 6, so jumping to screen 3 selects 48+6
                // = 54, capped at the chapter count.
                int partialChapter = currentChapter;
                if(currentChapter>=(screenPage-1)*(linesPerScreen<<(columnMode-1))) {
                    partialChapter = currentChapter - (screenPage-1)*(linesPerScreen<<(columnMode-1));
                }
                
                
                screenPage = scrollBar.positionForY(eventY);
                scrollBar.setPosition(screenPage);
                
                currentChapter = (screenPage-1)*(linesPerScreen<<(columnMode-1)) + partialChapter;
                
                if(currentChapter>chapterNames.length)
                    currentChapter = chapterNames.length;
            }
            this.repaint();
            
        }else if(menuMode && !scrollBar.isOnTrack(eventX, eventY) && eventY>headerHeight && eventY<contentBottom) {
            int tdy = chapterAt(eventX, eventY);
            // Opens the chapter only if the release is on the chapter that was pressed, with the
            // same steps as the select key.
            if (tdy == touchedIndex && touchedIndex > 0) {
                currentChapter = touchedIndex;
                cursorY = yOfChapter(currentChapter);
                if (!showingPage || lastChapter != currentChapter) {
                    showingPage = false;
                    if (!inPageFlag) currentPage = 1;
                }
                readingMode = true;
                if (lastChapter != currentChapter) startLoading();
                lastChapter = currentChapter;
                menuMode = false;
            }
            this.repaint();
        }
        // Cleared last, so chapterAt above still saw the drag state.
        dragging = false;
    }
    
    /**
     * Scrolls by dragging the handle, mapping y to a page in reading view or to an index screen in
     * the index.
     */
    public void pointerDragged(int eventX, int eventY){
        // Set on every drag, even off the handle, so the following release will not change the
        // selected column.
        dragging = true;
        if(touchHeld&&eventY>0&&eventY<screenHeight){
            if(readingMode&&!menuMode) {
                int tdy = scrollBar.positionForY(eventY);
                // An unchanged page returns early without a repaint.
                if(currentPage==tdy) return;
                currentPage= tdy;
                scrollBar.setPosition(currentPage);
            } else if(menuMode) {
                
                int partialChapter = currentChapter;
                if(currentChapter>=(screenPage-1)*(linesPerScreen<<(columnMode-1))) {
                    partialChapter = currentChapter - (screenPage-1)*(linesPerScreen<<(columnMode-1));
                }
                int tdy = scrollBar.positionForY(eventY);
                if(screenPage==tdy) {
                    return;
                }
                screenPage = tdy;
                scrollBar.setPosition(screenPage);
                // Unwrapped: keeps the offset within the screen as a track tap does; past the end
                // it selects the last chapter, or in two columns the count minus one (53 with 54
                // chapters), and recomputes the selector.
                if(!wrappedMode) {
                    currentChapter = (screenPage-1)*(linesPerScreen<<(columnMode-1)) + partialChapter;
                    if(currentChapter>chapterNames.length){
                        currentChapter = chapterNames.length;
                        if(columnMode==2)
                            currentChapter = chapterNames.length-1;
                        this.updateScroll();
                    }
                } else {
                    // Wrapped: the chapter at the unchanged selector y on the new screen.
                    currentChapter = jumpRowFor(cursorY);
                }
            }
        }
        this.repaint();
    }
    
    /**
     * Switches to the index, adding the index commands first when leaving the splash;
     * openTopicCommand and exitCommand are added in every case.
     */
    public final void showIndex() {
        if(this.splashVisible){

			//add index support commands
			this.addCommand(commands.aboutCommand);
            this.addCommand(commands.gotoBookmarkCommand);
            this.addCommand(commands.gotoStartCommand);
            this.addCommand(commands.gotoEndCommand);
            this.addCommand(commands.jumpToTopicCommand);
            this.addCommand(commands.zoomInCommand);
            this.addCommand(commands.zoomOutCommand);

			titleImage = null;
            currentChapter = 1;
            this.updateScroll();
        }
        removeCommand(this.commands.backCommand);
        this.addCommand(this.commands.openTopicCommand);
        this.addCommand(this.commands.exitCommand);
        splashVisible = false;
        menuMode = true;
        this.repaint();
    }
    
    /**
     * In the index, jumps to the first screen's top row keeping the column (chapter 2 if an even
     * chapter was selected in two columns, else 1); in reading view, to page 1.
     */
    public final void goToStart(){
        if(menuMode) {
            cursorY = headerHeight + (fontLineHeight>>1) - 6;
            screenPage = 1;
            if(currentChapter%2==0&&columnMode==2)
                currentChapter = 2;
            else
                currentChapter = 1;
            this.repaint();
            return;
        }
        if(!menuMode&&!this.splashVisible){
            currentPage = 1;
            scrollBar.setPosition(1);
            this.repaint();
            
        }
        
    }
    
    /**
     * In the index, jumps to the last screen with the selector parked below the rows so paint
     * snaps it onto the last one; the chapter is the last, or the one before when an odd chapter
     * was selected in two columns. Wrapped mode uses the last chapter's screen. In reading view,
     * jumps to the last page.
     */
    public final void jumpToEnd(){
        if(menuMode) {
            cursorY = bottomLimit+6;
            screenPage = pagesPerScreen;
            if(currentChapter%2==0||columnMode==1)
                currentChapter = chapterNames.length;
            else
                currentChapter = chapterNames.length-1;
			
			if(wrappedMode) {
				
				screenPage = chapterFirstLine[chapterNames.length-1]+1;
				
			}
            this.repaint();
            return;
        }
        if(!menuMode&&!this.splashVisible){
            currentPage = pageCount;
            scrollBar.setPosition(currentPage);
            this.repaint();
            
        }
        
    }
	
	/**
	 * Does nothing once expired; each call builds a new BookmarkScreen.
	 */
	public final void openGotoBookmark(){
            if(this.expired){
                return;
            }
            this.bookmarkScreen = new BookmarkScreen(this, BookmarkScreen.MODE_GOTO);
            this.display.setCurrent(bookmarkScreen);
	}
	
	public final void openSaveBookmark(){
            if(this.expired){
                return;
            }
            this.bookmarkScreen = new BookmarkScreen(this, BookmarkScreen.MODE_SAVE);
            this.display.setCurrent(bookmarkScreen);

	}
	
	
	/**
	 * Handles the expiry, jump and cancel commands; any exception is swallowed.
	 */
	public void commandAction(Command command, Displayable d) {
        try {
           // Once expired, only the expired form's Ok does anything, and it exits the app.
           if(this.expired){
               if(command == okCommand){
                    GarraRen.exitApp();
               }
               return;
           }

           if(command == jumpOkCommand){
                 //jump to chapter
               int targetChapter = 0;
               try{
               // A blank or unparsable entry shows an error alert, after which the display returns
               // to the form.
               targetChapter = Integer.parseInt(this.chapterInput.getString());
               }catch(Exception ex){
                   this.showAlert("Chapter not found", "Invalid chapter", 1);
                   return;
               }
               // Only 1 to 54 are accepted; anything else shows the same alert.
               if(!(targetChapter<1||targetChapter>chapterNames.length)){
                   this.currentChapter = targetChapter;
                   
                   // A new chapter resets to page 1 and starts loading, and the index selector is
                   // then repositioned on the target.
                   if(this.lastChapter!=this.currentChapter){
                        
                        this.readingMode = true;
                        this.lastChapter = this.currentChapter;
                       this.menuMode = false;
                       this.showingPage = false;
                       this.currentPage = 1;
                        //start loading
                        this.startLoading();
	                this.repaint();

			// Wrapped: takes the screen of the chapter before the target, or the last chapter's
			// screen for chapter 1, then computes the selector y there.
			if(!wrappedMode)
				this.updateScroll();
			else {
				
				//find page		
				if(currentChapter-1<=0)
					screenPage = chapterFirstLine[chapterNames.length-1]+1;
				else {
					screenPage = chapterFirstLine[currentChapter-2]+1;
				}
				cursorY = yOfChapter(currentChapter);
			}

                       // The canvas is made current again after loading has been started.
                       this.display.setCurrent(this);
                       this.lastChapter = this.currentChapter;
                       
                   }else{
                       // A chapter that was already loaded is loaded again with the same steps,
                       // except that currentPage is kept.
                       this.addCommand(commands.saveBookmarkCommand);
	                this.repaint();

			if(!wrappedMode)
				this.updateScroll();
			else {
				
				//find page		
				if(currentChapter-1<=0)
					screenPage = chapterFirstLine[chapterNames.length-1]+1;
				else {
					screenPage = chapterFirstLine[currentChapter-2]+1;
				}
				cursorY = yOfChapter(currentChapter);
			}
                        
                        readingMode = true;
                        showingPage = false;
                        this.startLoading();
                        this.lastChapter = this.currentChapter;
                        this.menuMode = false;
                       this.display.setCurrent(this);
                   }
                   
               }else {
                    this.showAlert("Chapter not found", "Invalid chapter", 1);
                    return;
               }
           }else if(command == cancelCommand){
               // Cancel, from the jump form or the expiry reminder, and Back return to the canvas.
               this.display.setCurrent(this);
           }else if(command == backCommand){
               this.display.setCurrent(this);
           }

            
        } catch (Exception ex) {
	}
	
	}
	
	/**
	 * Builds a new AboutMenu on each call and shows it.
	 */
	public final void openAbout(){
			aboutScreen = new AboutMenu(this);
        this.display.setCurrent(aboutScreen);
		
	}
    
    
    /**
     * Shows a modal alert; the message comes before the title in the parameters.
     */
    public final void showAlert(String message, String titleText, int alertMode) {
        
		final int ERROR = 1;
		final int INFO = 2;
        
        Alert alert = null;
		// Mode 1 gives an error alert, mode 2 an info alert.
		if(alertMode==ERROR)
            alert = new Alert(titleText, message, null, AlertType.ERROR);
		else if(alertMode==INFO)
            alert = new Alert(titleText, message, null, AlertType.INFO);

        // FOREVER keeps it until dismissed, after which the display returns to the screen that was
        // current before it.
        alert.setTimeout(Alert.FOREVER);
		this.display.setCurrent(alert);
    }

	/**
	 * Loads currentChapter in the background: a new ChapterLoader becomes the current screen and
	 * runs on its own thread, so this returns at once.
	 */
	public final void startLoading() {
	    if(this.expired){
                return;
            }

            menuMode = false;
            // Sized to the current screen; the last argument is always 1 here.
            this.progressTask = new ChapterLoader(this, this.display, screenWidth, screenHeight, 1);
			this.display.setCurrent(progressTask);
			Thread t = new Thread(this.progressTask);
			t.start();
    }

    /**
     * Sets currentPage to the page that holds a paragraph's first line.
     */
    public void jumpToPara(int para) {
        try {
            // A single-page chapter always shows page 1.
            if (pageCount != 1) {
			int lineNo = paraFirstLines[para]+1;
                // Traces the search on standard output.
                System.out.println("para: "+para+"  lineNo: "+lineNo);
			for(short i=1;i<=pageCount;i++) {
                    System.out.println("[finding]: page: "+i + " start: "+pageStarts[i] + "  end: " + (pageStarts[i+1]-1));
				if(lineNo>=pageStarts[i] && lineNo <= (pageStarts[i+1]-1)) {
                        System.out.println("found: "+pageStarts[i]+"  page: "+i+"  next end: "+pageStarts[i+1]);
					 currentPage = i;
					break;
				}else if (i == pageCount) {
					currentPage = i;
				}
			}
            } else {
                currentPage = 1;
            }
        } catch(Exception ex) {
		ex.printStackTrace();
            // Any failure, such as an index past a table's end, falls back to page 1.
            currentPage = 1;
	}
    }

    /**
     * Recomputes the selected column, screenPage and cursorY from currentChapter; exceptions are
     * swallowed, leaving whatever was already set.
     */
    public final void updateScroll() {
        try {
            scrollOffsetX = 0;
		cursorY = headerHeight + (fontLineHeight>>1) - 6;

			//even chapters sit in the right column
			if(currentChapter%2==0&&columnMode==2){
				// Two columns put even chapters on the right.
				scrollOffsetX = secondColumnX-4-2-lineNumberWidth;
			}else{
				scrollOffsetX = 0;
			}

		if(!wrappedMode) {
				
			//find new page/y
			screenPage = (currentChapter>>columnMode-1)/(linesPerScreen);
			
			if	(screenPage*linesPerScreen<(currentChapter/((columnMode+1)-1))||
					(screenPage*linesPerScreen==(currentChapter/((columnMode+1)-1))&&
					currentChapter%(columnMode)!=0)
					) {
				screenPage++;
			}
			
			// Guards against screen 0, as for currentChapter 0.
			if(screenPage==0) {screenPage=1;}
            
			// Rows from the screen's top, rounded up: chapter 30 on screen 2 is offset 6, giving 3
			// rows, so the selector moves 2 rows below the top.
			int partialCh = (currentChapter-(screenPage-1)*(linesPerScreen<<(columnMode-1)));
			int numRows = 0;
			if (partialCh != 0) {
				numRows = partialCh>>(columnMode-1);
				if ((numRows<<(columnMode-1)) < partialCh) numRows++;
			}
			cursorY += numRows*fontLineHeight - fontLineHeight; 
			
		}else{
			// Wrapped: the screen comes from chapterFirstLine and the y from yOfChapter.
			screenPage = chapterFirstLine[currentChapter-1]+1;
			cursorY = yOfChapter(currentChapter);
		} 
        } catch(Exception ex) {
        }
    }
    
	/**
	 * Does nothing once expired; the numeric field accepts up to three digits, and commandAction
	 * reads it on Ok.
	 */
	public final void openJumpForm() {
            if(this.expired){
                return;
            }
            Form form = new Form("Jump to chapter");
            this.chapterInput = new TextField("Enter chapter number:", "", 3, TextField.NUMERIC);
            form.append(this.chapterInput);
            form.addCommand(jumpOkCommand);
            form.addCommand(cancelCommand);
            form.setCommandListener(this);
            this.display.setCurrent(form);
	}


	/**
	 * Steps the size 8, 0, 16 (MIDP small, medium, large) and stops at large; screens 128 wide or
	 * less stop at medium.
	 */
	public void zoomIn() {
		if(this.screenWidth<=128&&fontSizeSetting==0)
			return;
		if(fontSizeSetting==8) {
			fontSizeSetting = 0;//small
			laidOut = false;
		}else  if(fontSizeSetting==0) {
			fontSizeSetting = 16; //large
			laidOut = false;
		}
		
		// On any change the chapter data is dropped, lastChapter set to -1 so the reload is not
		// skipped, the size saved, and layout rerun with resizing set so the index position is
		// kept.
		if(!laidOut) {
			pageData = null; //re-load
			lastChapter = -1;
			chapterTitle = null;
			this.saveFontSize(fontSizeSetting); //save record
			resizing = true;
			layout(currentGraphics);
			laidOut = true;
			
			// A page being read is reloaded at the new size, resetting an out-of-range chapter to
			// 1 first.
			if(readingMode&&showingPage&&!menuMode){
                showingPage = false;
                    
                    //load chapter
                    if(currentChapter<0||currentChapter>chapterNames.length) {currentChapter = 1;}
                    startLoading();
                    lastChapter = currentChapter;
                }
		
            repaint();
		}
    }

	/**
	 * Steps the size back 16, 0, 8 and stops at small, then reruns layout and reloads exactly as
	 * zoomIn does.
	 */
	public void zoomOut() {
		
		if(fontSizeSetting==16) {
			fontSizeSetting = 0;
			laidOut = false;
		}else  if(fontSizeSetting==0) {
			fontSizeSetting = 8;
			laidOut = false;
		}
		
		if(!laidOut) {
				
			pageData = null; //re-load
			lastChapter = -1;
			chapterTitle = null;
			this.saveFontSize(fontSizeSetting);
			resizing = true;
			layout(currentGraphics);
			laidOut = true;
			
			if(readingMode&&showingPage&&!menuMode){
                showingPage = false;
                    
                    //load chapter
                    if(currentChapter<0||currentChapter>chapterNames.length) {currentChapter = 1;}
                    startLoading();
                    lastChapter = currentChapter;
                }
			
            repaint();
		}
    }
	
	
	//load saved record
	private int loadFontSize(){
	    // Returns the value byte of the first record tagged 12, or 8 when none exists or the store
	    // fails; these records are two bytes, a tag then a value.
	    RecordStore store = null;
        
        try {
			 
             store = RecordStore.openRecordStore("DWKIT_record", true);
             
				byte[] data;
				for(short i=1;i<=store.getNumRecords();i++){
					data = store.getRecord(i);
					
					if(data[0]==12){
						return data[1];
					}
                    			}
        } catch (Exception ex) {
		}finally {
			try{
				if(store!=null)
					store.closeRecordStore();
				}catch(Exception ex){}
        }
		 //could not find record; use default size
		 return 8;
	}

	/**
	 * Opens the selected chapter with the same steps as the select key, for callers outside this
	 * class.
	 */
	public void confirmSelection() {
		
		if(!showingPage||lastChapter!=currentChapter)
		{
			showingPage = false;
			if(!inPageFlag)
				currentPage = 1;
		}
		readingMode = true;
		if(lastChapter!=currentChapter)
			startLoading();
		lastChapter = currentChapter;
		menuMode = false;
		this.repaint();
	}

	//save record
	private void saveFontSize(int size) {
	      // Overwrites the first record tagged 12 or appends one; failures are ignored and the
	      // store is closed in every case.
	      RecordStore store = null;
        
        try {
			// The sizes 0, 8 and 16 all fit in the value byte.
			byte[] newRecord =  new byte[]{(byte)12, (byte)size};
             
             store = RecordStore.openRecordStore("DWKIT_record", true);
			if(store.getNumRecords()==0)
				store.addRecord(newRecord,0,newRecord.length);
			else {
				
				boolean found = false;
					for(short i=1;i<=store.getNumRecords();i++){
						if(store.getRecord(i)[0]==12){
							store.setRecord(i,newRecord,0,newRecord.length);
							found = true;
							break;
						}
					}
				
				if(!found)
					store.addRecord(newRecord,0,newRecord.length);
			}
        } catch (Exception ex) {
		}finally {
			try{
				if(store!=null)
					store.closeRecordStore();
			}catch(Exception ex){}
        }
	
	}

	// builds one 8x16 glyph image from the bitmap table
	private static Image buildGlyph(short code) {
		// Builds an 8x16 image for a code of 160 or more; lower codes have no glyph.
		if(code<160)
			return null;
		int[] pixels = new int[128];
		// Subtraction binds before <<, so each code owns 16 consecutive table entries from
		// (code-160)*16, e.g. code 165 starts at 80.
		int offset = code - 160 << 4;
		// Codes 240 and above get one colour and the rest another, both fully opaque; unset bits
		// stay 0, which the alpha-enabled image shows as transparent.
		int color = code>=240 ? 0xFF000066 : 0xFF339933;
		// Entries 1 to 15 fill image rows 0 to 14.
		for(short row=1;row<16;row++) {
			short bits = glyphBitmaps[offset+row];
			for(int col=7;col>=0;col--) {
				// Bit 0 is the rightmost column and each shift moves one column left, so a row
				// value of 0x81 lights only the two outer pixels.
				pixels[col+(row-1)*8] = (bits&1)!=1 ? 0 : color;
				bits >>= 1;
			}
		}
		// the first entry holds the bottom row
		short bits = glyphBitmaps[offset];
		for(int col=7;col>=0;col--) {
			pixels[col+120] = (bits&1)!=1 ? 0 : color;
			bits >>= 1;
		}
		return Image.createRGBImage(pixels, 8, 16, true);
	}

	/**
	 * Draws one glyph with its right edge at x: the 8-pixel image starts at x-7.
	 */
	private void drawGlyph(Graphics g, int x, int y, short code) {
		// Code 38 uses the separate ampersand image, 2 pixels lower.
		if(code==38) {
			g.drawImage(ampersandImage, x-7, y+2, Graphics.LEFT|Graphics.TOP);
			return;
		}
		// Code 35 and codes below 160 draw nothing.
		if(code==35)
			return;
		if(code<160)
			return;
		g.drawImage(glyphImages[code-160], x-7, y, Graphics.LEFT|Graphics.TOP);
	}

	// picks the joined form of the character at index in pageData
	public short shapeChar(int index, boolean[] joinsNext) {
		// Codes below 160 return unchanged with joinsNext false; when given, joinsNext[0] reports
		// whether the result joins the following character.
		short code = (short)(pageData[index]&0xff);
		if(joinsNext!=null)
			joinsNext[0] = false;
		if(code<160)
			return code;
		short prev = 0;
		int p;
		// Neighbours skip codes 240 and above, which drawText draws without advancing.
		for(p=index-1;p>=0&&(pageData[p]&0xff)>=240;p--) {}
		if(p<0)
			p = 0;
		// If the byte before the previous neighbour is 1 or 2, that neighbour counts only when
		// more than two bytes precede it; otherwise it counts as is. At index 0 the scan stops on
		// the character itself.
		if(p!=0&&(p<1||pageData[p-1]==1||pageData[p-1]==2)) {
			if((pageData[p-1]==1||pageData[p-1]==2)&&p>2)
				prev = (short)(pageData[p]&0xff);
		}else {
			prev = (short)(pageData[p]&0xff);
		}
		int n;
		// The forward scan has no bound: pageData must hold a byte below 240 somewhere after
		// index.
		for(n=index+1;(pageData[n]&0xff)>=240;n++) {}
		short next = (short)(pageData[n]&0xff);
		// pendingChar persists across calls: a code of 240 or above is swapped with it, a lower
		// code is replaced by it and clears it, and either way the preceding neighbour is ignored.
		if(pendingChar>0) {
			if(code>=240) {
				short swap = code;
				code = pendingChar;
				pendingChar = swap;
			}else {
				code = pendingChar;
				pendingChar = 0;
			}
			prev = 0;
		}
		// Codes 240 and above keep their code; they report joinsNext only when not 240 and both
		// neighbours join, except right after 220 before 175, 165, 167 or 170.
		if(code>=240) {
			if(prev==220&&(next==175||next==165||next==167||next==170))
				return code;
			if(joinsNext!=null&&code!=240&&next>=160&&prev>=160&&connectsRight[next-160]!=0&&connectsLeft[prev-160]!=0)
				joinsNext[0] = true;
			return code;
		}
		// 220 followed by 175, 165, 167 or 170 becomes 238, and those four after 220 become 237,
		// 234, 235 and 236 with no further shaping.
		if(code==220&&(next==175||next==165||next==167||next==170)) {
			code = 238;
		}else if(prev==220) {
			if(code==175)
				return 237;
			if(code==165)
				return 234;
			if(code==167)
				return 235;
			if(code==170)
				return 236;
		}
		short shaped;
		// Row 0 of ligatureTable gives the form used when the next character joins and sets
		// joinsNext; row 1 then applies to that result when the previous joins. E.g. 173 before a
		// joining character becomes ligatureTable[0][13] = 172, and ligatureTable[1][12] is 0, so
		// 172 stays.
		if(next>=160&&connectsRight[next-160]!=0&&(shaped = ligatureTable[0][code-160])!=0) {
			code = shaped;
			if(joinsNext!=null)
				joinsNext[0] = true;
		}
		if(prev>=160&&connectsLeft[prev-160]!=0&&(shaped = ligatureTable[1][code-160])!=0) {
			code = shaped;
		}
		return code;
	}

	// same as shapeChar but on a given buffer, stopping at spaces
	public short shapeBufferChar(int index, byte[] buffer, boolean[] joinsNext, int length) {
		// Follows shapeChar's rules on a caller's buffer, except that the backward scan stops at a
		// space (32) and index 0 has no preceding neighbour; the forward scan still needs a byte
		// below 240 after index.
		short code = (short)(buffer[index]&0xff);
		if(joinsNext!=null)
			joinsNext[0] = false;
		if(code<160)
			return code;
		short prev = 0;
		int p;
		for(p=index-1;p>=0&&buffer[p]!=32&&(buffer[p]&0xff)>=240;p--) {}
		if(p<0)
			p = 0;
		if(p!=0&&(p<1||buffer[p-1]==1||buffer[p-1]==2)) {
			if((buffer[p-1]==1||buffer[p-1]==2)&&p>2)
				prev = (short)(buffer[p]&0xff);
		}else {
			prev = (short)(buffer[p]&0xff);
		}
		if(index==0)
			prev = 0;
		int n;
		for(n=index+1;(buffer[n]&0xff)>=240;n++) {}
		short next = (short)(buffer[n]&0xff);
		if(pendingChar>0) {
			if(code>=240) {
				short swap = code;
				code = pendingChar;
				pendingChar = swap;
			}else {
				code = pendingChar;
				pendingChar = 0;
			}
			prev = 0;
		}
		if(code>=240) {
			if(prev==220&&(next==175||next==165||next==167||next==170))
				return code;
			if(joinsNext!=null&&code!=240&&next>=160&&prev>=160&&connectsRight[next-160]!=0&&connectsLeft[prev-160]!=0)
				joinsNext[0] = true;
			return code;
		}
		if(code==220&&(next==175||next==165||next==167||next==170)) {
			code = 238;
		}else if(prev==220) {
			if(code==175)
				return 237;
			if(code==165)
				return 234;
			if(code==167)
				return 235;
			if(code==170)
				return 236;
		}
		short shaped;
		if(next>=160&&connectsRight[next-160]!=0&&(shaped = ligatureTable[0][code-160])!=0) {
			code = shaped;
			if(joinsNext!=null)
				joinsNext[0] = true;
		}
		if(prev>=160&&connectsLeft[prev-160]!=0&&(shaped = ligatureTable[1][code-160])!=0) {
			code = shaped;
		}
		return code;
	}

	// draws the glyphs right to left, returns the next x position
	public int drawText(Graphics g, byte[] text, int last, int y, boolean flag, int x) {
		// Draws text[0..last] leftward from x. Codes below 240 each step 8 pixels left; codes 240
		// and above are placed at offsets from the current x without stepping; code 35 is skipped.
		// Returns one step past the last glyph: three glyphs from x = 100 land at 100, 92 and 84
		// and 68 is returned. A negative last returns x unchanged.
		try {
			if(last<0)
				return x;
			for(int i=0;i<=last;i++) {
				int advance = 8;
				short code = (short)(text[i]&0xff);
				if(code!=35) {
					if(code>=240) {
						// 248 and 243 sit 4 pixels below the line; the others sit above it.
						if(code!=248&&code!=243) {
							if(code==250) {
								drawGlyph(g, x+9, y-3, code);
							}else if(i>0&&code!=240&&(text[i-1]&0xff)==250) {
								drawGlyph(g, x+5, y-6, code);
							}else if(code==246) {
								drawGlyph(g, x+6, y-5, code);
							}else {
								drawGlyph(g, x+6, y-4, code);
							}
						}else {
							drawGlyph(g, x+6, y+4, code);
						}
					}else {
						drawGlyph(g, x, y, code);
						x -= advance;
					}
				}
			}
		}catch(Exception ex) {}
		// An exception stops drawing but still returns the position reached minus 8.
		return x-8;
	}

	/**
	 * Returns the lineParas value that labels the current page, always 1 on page 1.
	 */
	public int currentPageLabel() {
		if(currentPage==1)
			return 1;
		short start = pageStarts[currentPage];
		char label;
		// If the page's first line differs in lineParas from the line before it, that value is the
		// label.
		if(lineParas[start]!=lineParas[start-1]) {
			label = lineParas[start];
		}else {
			short i = (short)(start+1);
			int end = start+1;
			// Otherwise the first change inside the page wins, searching up to the line before the
			// next page's start; with no change the first line's value is used.
			if(pageStarts.length>=currentPage+1)
				end = pageStarts[currentPage+1]-1;
			for(;i<end;i++) {
				if(lineParas[i]!=lineParas[i-1])
					return lineParas[i];
			}
			label = lineParas[start];
		}
		return label;
	}

	/**
	 * Reads up to bufferSize bytes into buffer and returns the count, so buffer must hold at least
	 * bufferSize bytes.
	 */
	public int readFully(byte[] buffer, InputStream stream) {
		int total = 0;
		int read = 0;
		try {
			while(total!=bufferSize&&read!=-1) {
				// Once some data has arrived, a stream reporting nothing available ends the read:
				// 12000 bytes in one read followed by available() of 0 returns 12000.
				if(total>0&&stream.available()<=0) {
					read = -1;
					continue;
				}
				// Each read fills from total up to the space still left.
				read = stream.read(buffer, total, bufferSize-total);
				if(read!=-1)
					total += read;
			}
			return total;
		}catch(EOFException ex) {
			// End of stream keeps what was read; any other failure reports 0.
			return total;
		}catch(Exception ex) {
			return 0;
		}
	}
	
            /**
             * Indexed by code-160 and rebuilt by each layout.
             */
            public static Image[] glyphImages = new Image[95];
            public byte[] lineBuffer;
            /**
             * Character held back between calls to shapeChar and shapeBufferChar; 0 means none.
             */
            public short pendingChar;

            public static final int bufferLimit = 24;
            private static int defaultLeading = 20;
            /**
             * Sixteen entries per code from 160: entry 0 is the bottom row and entries 1 to 15 the
             * rows from the top, each using bits 7 to 0 from left to right.
             */
            public static short[] glyphBitmaps={0, 0, 0, 0, 0, 8, 0, 0, 2, 3, 65, 65, 97, 126, 60, 0, 0, 0, 0, 0, 0, 0, 0, 4, 8, 16, 28,
            24, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 8, 16, 28, 24, 0, 24, 0, 0, 0, 0, 0, 0, 0, 124, 198, 192, 96, 48, 48, 0,
            48, 48, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 28, 54, 48, 30, 56, 0, 0, 0, 0, 0, 0, 60, 64, 8, 24, 24, 24, 24,
            24, 24, 24, 16, 0, 0, 0, 0, 0, 60, 64, 8, 24, 24, 24, 24, 24, 31, 15, 0, 0, 0, 0, 0, 8, 16, 24, 16, 8, 24,
            24, 24, 24, 24, 24, 16, 0, 0, 0, 0, 8, 16, 24, 16, 8, 24, 24, 24, 24, 31, 15, 0, 0, 0, 0, 0, 0, 0, 4, 8, 12,
            8, 2, 5, 9, 15, 7, 1, 6, 124, 56, 0, 0, 0, 8, 24, 24, 24, 24, 24, 24, 24, 16, 8, 16, 24, 16, 0, 0, 0, 8, 24,
            24, 24, 24, 24, 24, 31, 15, 16, 32, 48, 32, 0, 0, 0, 0, 16, 32, 48, 34, 3, 1, 255, 254, 0, 0, 0, 0, 0, 0, 0,
            0, 64, 128, 195, 135, 8, 16, 158, 130, 194, 252, 120, 0, 0, 0, 0, 0, 0, 16, 32, 48, 32, 0, 67, 131, 193,
            255, 126, 0, 0, 0, 0, 8, 24, 24, 24, 24, 24, 24, 24, 24, 16, 0, 0, 0, 0, 0, 0, 8, 24, 24, 24, 24, 24, 24,
            31, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 3, 1, 255, 254, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 66, 131, 129,
            255, 126, 0, 0, 8, 0, 0, 0, 0, 5, 0, 0, 6, 7, 9, 9, 15, 14, 0, 0, 0, 0, 0, 0, 0, 0, 36, 0, 0, 2, 3, 1, 255,
            254, 0, 0, 0, 0, 0, 0, 0, 0, 36, 0, 0, 66, 131, 129, 255, 126, 0, 0, 0, 0, 0, 0, 0, 16, 0, 40, 0, 2, 3, 1,
            255, 254, 0, 0, 0, 0, 0, 0, 0, 8, 0, 20, 0, 66, 131, 129, 255, 126, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 24, 44,
            6, 255, 254, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 48, 76, 31, 35, 64, 72, 96, 127, 62, 0, 0, 0, 0, 0, 0, 0, 24,
            44, 6, 255, 254, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 48, 76, 31, 35, 64, 64, 96, 127, 62, 0, 0, 0, 0, 16, 0, 0,
            24, 44, 6, 255, 254, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 48, 76, 31, 35, 64, 64, 96, 127, 62, 0, 0, 0, 0, 0, 0,
            4, 6, 3, 33, 63, 30, 0, 0, 0, 0, 0, 0, 0, 0, 16, 0, 4, 6, 3, 33, 63, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            2, 3, 1, 1, 1, 6, 124, 56, 0, 0, 0, 0, 0, 4, 0, 0, 2, 3, 1, 1, 1, 6, 124, 56, 0, 0, 0, 0, 0, 0, 0, 0, 1, 37,
            255, 218, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 37, 191, 154, 144, 144, 240, 96, 0, 0, 0, 0, 4, 0, 10, 0,
            1, 37, 255, 218, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 10, 0, 1, 37, 191, 154, 144, 144, 240, 96, 0, 0, 0, 0, 0, 0,
            0, 6, 41, 49, 255, 222, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 9, 49, 191, 158, 144, 144, 240, 96, 0, 0, 0, 0,
            4, 0, 0, 6, 41, 49, 255, 222, 16, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 6, 9, 49, 191, 158, 144, 144, 240, 96, 0, 0,
            0, 32, 48, 32, 32, 38, 41, 49, 255, 254, 0, 0, 0, 0, 0, 0, 0, 32, 50, 32, 32, 38, 41, 49, 255, 254, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 28, 34, 48, 24, 254, 252, 0, 0, 0, 0, 0, 0, 0, 0, 0, 28, 32, 32, 30, 28, 32, 64, 64,
            96, 127, 62, 0, 0, 0, 0, 0, 0, 0, 14, 31, 14, 255, 251, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 28, 62, 28, 39, 67,
            64, 96, 127, 62, 0, 0, 0, 16, 0, 0, 28, 34, 48, 24, 254, 252, 0, 0, 0, 0, 0, 0, 16, 0, 0, 28, 32, 32, 30,
            28, 32, 64, 64, 96, 127, 62, 0, 0, 0, 0, 4, 0, 0, 14, 31, 14, 255, 251, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 28,
            62, 28, 39, 67, 64, 96, 127, 62, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 255, 255, 0, 0, 0, 0, 0, 0, 2, 0, 0, 2, 5, 9,
            15, 1, 255, 254, 0, 0, 0, 0, 0, 0, 2, 0, 0, 2, 5, 73, 143, 129, 255, 126, 0, 0, 0, 0, 0, 0, 9, 0, 0, 2, 5,
            9, 15, 1, 255, 254, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 2, 5, 9, 79, 71, 97, 126, 60, 0, 0, 0, 0, 1, 6, 24, 48,
            24, 6, 1, 255, 254, 0, 0, 0, 0, 0, 0, 0, 1, 3, 11, 19, 91, 147, 131, 255, 126, 0, 0, 0, 0, 0, 0, 0, 1, 3, 3,
            3, 3, 3, 3, 255, 254, 0, 0, 0, 0, 0, 0, 0, 1, 3, 3, 3, 3, 3, 3, 67, 67, 99, 126, 60, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 6, 11, 249, 253, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 59, 121, 109, 102, 96, 96, 64, 0, 0, 0, 0, 8, 0,
            0, 2, 3, 1, 255, 254, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 2, 3, 65, 65, 97, 126, 60, 0, 0, 0, 0, 0, 0, 0,
            56, 28, 38, 25, 255, 238, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 7, 9, 9, 15, 14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2,
            6, 10, 20, 255, 255, 18, 14, 6, 0, 0, 0, 0, 0, 0, 0, 0, 2, 5, 9, 15, 7, 1, 6, 124, 56, 0, 0, 0, 0, 0, 0, 3,
            7, 8, 16, 158, 130, 194, 252, 120, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 67, 131, 193, 255, 126, 0, 0, 0, 0, 0,
            0, 0, 0, 2, 3, 1, 255, 254, 0, 0, 36, 0, 72, 0, 0, 0, 0, 0, 3, 7, 8, 16, 158, 130, 194, 252, 120, 0, 72, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 67, 131, 193, 255, 126, 0, 0, 0, 0, 0, 15, 16, 3, 3, 0, 0, 0, 1, 3, 0, 0, 0, 0, 0,
            0, 0, 16, 34, 51, 35, 0, 0, 0, 1, 3, 0, 0, 0, 0, 0, 0, 0, 0, 2, 3, 3, 0, 0, 0, 1, 19, 32, 48, 32, 0, 0, 0,
            0, 0, 2, 3, 3, 0, 0, 0, 1, 3, 0, 0, 0, 0, 0, 0, 8, 12, 12, 8, 136, 200, 88, 48, 200, 240, 0, 0, 0, 0, 0, 0,
            8, 24, 24, 24, 152, 216, 124, 55, 227, 192, 0, 0, 0, 0, 0, 18, 36, 72, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 18, 36, 72, 0, 0, 0, 0, 0, 255, 255, 0, 0, 0, 0, 0, 0, 102, 170, 238, 68, 136, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 18, 36, 72, 0, 0, 2, 4, 8, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2,
            4, 8, 16, 0, 0, 0, 0, 255, 255, 0, 0, 0, 0, 0, 0, 6, 10, 14, 4, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 10,
            14, 4, 8, 0, 0, 0, 255, 255, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 4, 8, 16, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 255, 255, 0, 4, 8, 16, 0, 0, 2, 74, 52, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 74, 52, 0, 0,
            0, 0, 0, 255, 255, 0, 0, 0, 0, 0, 0, 6, 10, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 10, 12, 0, 0, 0,
            0, 0, 255, 255, 0, 0, 0, 0, 0, 0, 0, 8, 16, 24, 22, 7, 9, 9, 15, 14, 0, 0, 0, 0, 0, 0, 18, 36, 72, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0};

            /** Non-zero where a preceding character joins to the current one. */
            public static byte connectsLeft[] = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 0};

            /** Non-zero where a following character joins to the current one. */
            public static byte connectsRight[] = {1, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 0, 1, 0, 0, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 0};

            /**
             * Indexed by code-160; 0 means the code has no other form for that side.
             */
            public static short ligatureTable[][] = {{223, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 172, 172, 0, 0, 0, 177, 0, 0, 180, 0, 182, 0,
            184, 0, 186, 0, 188, 0, 0, 0, 0, 0, 194, 0, 196, 0, 198, 0, 200, 0, 0, 0, 204, 0, 206, 0, 208, 0, 210, 0, 0,
            213, 0, 215, 0, 217, 0, 219, 0, 221, 0, 223, 0, 225, 0, 0, 231, 231, 0, 231, 231, 0, 0, 0, 0, 0, 0, 241,
            241, 242, 243, 245, 245, 247, 247, 249, 249, 251, 251, 253, 253, 0, 241},
            {0, 0, 0, 0, 0, 166, 0, 168, 0, 0, 171, 0, 0, 174, 0, 176, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 206, 207, 0, 0, 210, 211, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            227, 0, 0, 0, 230, 0, 0, 233, 0, 0, 0, 0, 0, 239, 0, 241, 241, 242, 243, 245, 245, 247, 247, 249, 249, 251,
            251, 253, 253, 0, 241}};

            public static byte pageLabelsBytes[] = {41, 39, 23, 56, 54, 49, 45, 66, 29, 27, 25, 30, 37, 35, 72, 18, 60, 15, 21, 64, 62, 58,
            42, -1, 31, 13, 4, 9, 32, 78, 69, 19, 68, 33, 43, -2, 5, 7, 10};

            public static short sizeSmall = 1;
            public static short sizeLarge = 2;

            /**
             * Per-line value for the loaded chapter that currentPageLabel compares between
             * neighbouring lines.
             */
            public static char[] lineParas = new char[11800];
			
			/**
			 * Set by the wrapped index paint.
			 */
			private int lastVisibleIndex = -1;
            private boolean wrappedMode = false;

            /**
             * 1 for chapters whose title takes two index rows, filled by layout.
             */
            private static char[] lineWrapFlags = new char[chapterNames.length];
            /**
             * Zero-based index screen of each chapter, filled by layout; adding 1 gives a
             * screenPage.
             */
            private static short[] chapterFirstLine = new short[chapterNames.length];
            public static short[] paraStyles = new short[300];
            /**
             * Entry p is where index screen p+1 ends, the zero-based index of the next screen's
             * first chapter; 0 is read as the end of the list.
             */
            private static short[] pageBreaks = new short[40];
            private static short[] lineIndexInPage = new short[chapterNames.length];

			/**
			 * Last Graphics passed to paint.
			 */
			private Graphics currentGraphics = null;
	
}
