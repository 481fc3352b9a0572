/*
 * Lays out a chapter's text for paged reading on a separate thread while this canvas shows a
 * progress screen. run reads each part of the chapter as a resource into the owner's pageData
 * buffer. It then walks the bytes to wrap titles and text into lines that fit the screen width. It
 * writes line offsets, line kinds, paragraph numbers and page start lines into arrays on the
 * owning DawahCanvas. paint draws a progress bar from progress and progressMax, which run advances
 * as paragraphs are counted. On finish, cancel or error, the display goes back to the owner
 * canvas.
 */
package com.garraren;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Serves both as the Displayable shown while loading and as the Runnable whose run method does the
 * layout.
 */
public class ChapterLoader extends Canvas implements Runnable, CommandListener {
 private DawahCanvas owner;
 int width; //screen width
 int height; //screen height
 /**
  * Part that run starts from; run increments it as each further part is loaded, so after a full
  * run it is one past the chapter's part count.
  */
 private int part=1;
 /**
  * Set by cancel; run checks it before each byte, and paint then hands the display back to the
  * owner.
  */
 public boolean cancelled=false;
 public Display display2; //overall display from DawahCanvas
 private final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1); 
 Class ownerClass;
InputStream stream;
 String message=null;
 /**
  * Number of paragraphs laid out so far; it drives the filled length of the bar.
  */
 int progress;
 /**
  * Defaults that run replaces when the data starts with a ";k" header; repaintEvery is always kept
  * at half of progressMax.
  */
 int progressMax=286;
 int barX;
 int barY;
 int barWidth;
 int barHeight;
 int startOffset=0;
 int repaintEvery=143;
 
 public ChapterLoader(DawahCanvas owner, Display display2, int width, int height, int part) {
  stream=null;failed=false;
  ownerClass=this.getClass();
  this.owner=owner;
  this.part=part;
  this.progress=1;
  this.display2=display2;
  this.height=height;
  this.width=width;
  // Bar geometry, for example width 240 and height 320 give barX 30, barWidth 180 and barY 160, so
  // the bar is centred with an eighth of the width on each side.
  barX=width>>3;
  barY=height>>1;
  barWidth=width-(barX<<1);
  barHeight=10; 
  // currentChapter is 1-based, hence the -1 when indexing the names array.
  message="Loading " + owner.chapterNames[owner.currentChapter-1];
  this.addCommand(cancelCommand);
  this.setCommandListener(this); 
 }
 /**
  * Set by loadPart when allocating or reading the buffer throws.
  */
 boolean failed=false;
 
 protected void paint(Graphics g) {
  try { 
   //clear screen    
   g.setColor(0x00FFFFFF);
   g.fillRect(0, 0, width, height);
   //draw message
   g.setColor(0);
   // Restricts drawing to the message line and bar plus a 2 pixel margin; the white clear above
   // runs before the clip is set, so it covers the whole screen.
   g.setClip(barX-2, barY-owner.fontLineHeight-2, barWidth+4, barHeight+owner.fontLineHeight+4);  
   g.setFont(owner.textFont);  
   g.drawString(message, barX, barY-owner.fontLineHeight, 0);
   g.setColor(0);
   //draw progress bar
   g.drawRect(barX, barY, barWidth, barHeight);
   g.setColor(0x000000CC);
   // The fill spans progress/progressMax of the inner width, for example width 240 gives 177
   // pixels and progress 143 of 286 fills 88.
   int amount=progress*(width-(barX<<1)-3)/progressMax;
   g.fillRect(barX+2, barY+2, amount, 7);
   // While layout is still running, only the progress screen is drawn; once showingPage is set or
   // the load is cancelled, paint switches the display back to the owner.
   if (!cancelled && !owner.showingPage) return;
   owner.repaint();
   display2.setCurrent(owner);
  } catch (Exception e) {e.printStackTrace();} 
 }
public void loadPart(int part) {
 stream=null;
 owner.dataLength=0;
 owner.loadedPart=part;
 if (part == 1) {
 // Part 1 is "/bin/<chapter>.bin" and later parts are numbered from 1, so chapter 5 part 3 reads
 // "/bin/5-2.bin".
 stream = ownerClass.getResourceAsStream("/bin/"+owner.currentChapter+".bin");
 } else {
  stream = ownerClass.getResourceAsStream("/bin/"+owner.currentChapter+"-"+(part-1)+".bin");
 }
 try {
    // Each part gets a fresh buffer of bufferSize bytes; dataLength records how many bytes were
    // actually read, and run scans only that many.
    owner.pageData = new byte[owner.bufferSize];
  owner.dataLength = owner.readFully(owner.pageData, stream);
 } catch (Exception e) {failed=true; e.printStackTrace();}
  
 
}
    
    /**
     * Uses the part field, which still holds the constructor value when run calls this.
     */
    private void restartLoad() {
        owner.pageData = null;
        owner.loadedPart = 1;
        loadPart(part);
        
    }
    
    /**
     * runs the thread - splits the selected chapter into lines and spreads the lines across pages
     */
    public void run() {        
      // Reflects only loadPart calls made before run, since restartLoad comes after this check.
      if(failed) {
       owner.showAlert("Could not load chapter! Not enough memory" , "Could not load chapter", 1);
       owner.display.setCurrent(owner);
       return;
      }
            restartLoad();
     int scale=0; //1 while the small font is used
        try { 
      owner.lastLine = 0; owner.pageCount = 1; owner.paraCount=0;
     int currentX=2;
     short lastCharSymbol=0; int lastValidBreakHop=0; int pageCount = 1;
     int textMode=0; //1 while reading ayah text
     int startHop=0;
     // Usable line width in pixels: screen width minus the scroll bar, with the width of 'A' kept
     // as a margin; the "<a" and "<l" markers narrow it later.
     int lastValidBreakHopCount=0; int lineLen=0; int screenPayloadWidth = width - owner.scrollBarWidth - owner.charWidths['A'];

     char[] lineCache=null; short[] titleCache=null;
     try {
      // One cache slot per pixel of usable width plus one.
      lineCache=new char[screenPayloadWidth+1];
      titleCache=new short[150];    //for titles
     }
     catch (Exception e) {
        owner.showAlert("Could not load chapter! Not enough memory."  , "Out of memory", 1);
        owner.repaint(); display2.setCurrent(owner); return;
     }
      // Clears per-paragraph and per-line arrays so that entries from a previously loaded chapter
      // do not remain.
      for(int i=0; i<300;++i) owner.paraFirstLines[i]=owner.paraStyles[i]=0; 
     for(int i=0; i<owner.lineKinds.length; ++i) {
     owner.lineKinds[i]=0; owner.lineParas[i]=0; }
     boolean initRun=false;
     // lineCounter counts paragraphs (titles and text blocks); it indexes paraFirstLines and
     // paraStyles and doubles as progress.
     int lineCounter=0; int lineheight=owner.fontLineHeight;
   // Each pass lays out the part currently in pageData and then loads the next part, so the loop
   // variable counts parts, not pages.
   for(int page=1; page<=owner.partCounts[owner.currentChapter-1];++page) {
         if (stream == null) {
          try {
          owner.lastLine = 0; owner.menuMode = true; owner.showingPage = owner.readingMode = false;
          owner.showAlert("Could not load chapter! Installation seems to be corrupt" , "Could not load chapter", 1);
          cancelled = true; owner.repaint(); display2.setCurrent(owner);
          } catch (Exception e) {e.printStackTrace();}
          return;  
         } 
      // The bytes are already in pageData, so the stream can be closed before the scan.
      if (stream != null) try {stream.close();} catch (Exception e) {e.printStackTrace();return;}
     // Each line starts with one space width as padding, and totalWidth is reset to this after
     // every emitted line.
     int totalWidth=owner.charWidths[' '];
     int titleMode=0; //1 while reading a title
         for(int i=0; i<owner.dataLength; ++i) {
             if (cancelled) {
              owner.menuMode = true; owner.showingPage = owner.readingMode = false;
              owner.lastLine = 0; owner.pageData = null;
              return;
             }
   if (owner.pageData == null) {
    break; //not set yet
   }
      // The header is only looked for at the very first byte of the first part.
      if (!initRun) {
       initRun=true;
       //";k" header holds the number of lines, terminated by '='
       if (i == 0 && (owner.pageData[i] == ';') && (owner.pageData[i+1] == 'k') ) {
                    i+=3;
    int lix=i;
    owner.paraCount=0;
    while (true) {
     // Each digit adds its value plus one before the running total is multiplied by ten, so "12="
     // gives (1+1)*10+(2+1) = 23.
     owner.paraCount+=(owner.pageData[lix]) + 1 - '0';
     if (owner.pageData[lix+1] == '=') break;
     owner.paraCount *= 10;
     ++lix;
    }
    // i lands just past '='; the loop's ++i after continue skips one more byte.
    i=lix+2;
    // With repaintEvery at half, the bar repaints at paragraph multiples of it, for example at 20
    // and 40 for 40 paragraphs.
    progressMax=owner.paraCount;repaintEvery=progressMax>>1;progress=1;
    continue;
       }
   }         
   if (titleMode == 0) {
    // A '$' at the start of a line opens a title paragraph; i++ skips the '$', so startHop points
    // at the first title byte.
    if (owner.pageData[i] == '$' && owner.pageData[i-1] == '\n') {//enter title mode
     titleMode = 1; textMode = 0;
     totalWidth = owner.charWidths[' ']; ++lineCounter; i++;
                        startHop=i;
                        progress=lineCounter;
                        if((progress%repaintEvery)==0) repaint(); 
    }}
   if (textMode == 0 && i != 0) {
    // Any other byte at the start of a line opens a text paragraph at normal scale.
    if (owner.pageData[i] != '$' && owner.pageData[i-1] == '\n') {//enter text mode
     scale = 0; textMode = 1; titleMode = 0;
     ++lineCounter;
                        progress=lineCounter;
                     if((progress%repaintEvery)==0) repaint(); 
     totalWidth = owner.charWidths[' '];
     startHop=i;
    }}
    short currentChara= (short)(owner.pageData[i]&0x00ff);
    // ASCII bytes other than newline and space are stored one below their character code, so
    // adding one restores them; bytes of 128 and above are kept as read.
    if (currentChara != '\n' && currentChara != ' ' && currentChara < 128) ++currentChara;
             if (titleMode != 0) {
                // Break points are recorded only while the line still fits, so a wrap falls at the
                // last break that fit; lastValidBreakHopCount is the cache length at that break.
                if (currentChara == ' ' && totalWidth <= screenPayloadWidth) {
                    lastValidBreakHop = i;
       lastValidBreakHopCount=lineLen;
                }
            } else
    if (textMode != 0) {
                 if ((currentChara == ' ' || currentChara == '\n' || currentChara == '(' || currentChara == ')' || currentChara == '-' || currentChara == ',' || currentChara == '!' || currentChara == ';' || currentChara == '\"' || currentChara == ':' || currentChara == '.')
                        && textMode != 0 && totalWidth <= screenPayloadWidth) {
                    lastValidBreakHop = i;
      lastValidBreakHopCount=lineLen;
      lastCharSymbol=currentChara;
                }
     }
            // "<a" and "<l" markers switch the rest of the paragraph to the small font with a
            // narrower width and record the paragraph style; i+=3 plus the loop increment skips
            // four bytes.
            if (textMode != 0 && owner.pageData.length >= (i + 1) && currentChara == '<') {
    if (owner.pageData[i+1] == 'a') {
     scale = 1; screenPayloadWidth = width - owner.scrollBarWidth - owner.smallCharWidths['A'];
     owner.paraStyles[lineCounter]=owner.sizeSmall;
     i+=3; startHop=i;
     continue;
    }
    if (owner.pageData[i+1] == 'l') {
     scale = 1; screenPayloadWidth = width-owner.leftMargin-owner.scrollBarWidth - owner.smallCharWidths['A'] - 8;
     owner.paraStyles[lineCounter]=owner.sizeLarge;
     i+=3; startHop=i;
     continue;
    }}
            // A line is emitted only once it overflows and a break point exists; a count of 0
            // means no break has been seen yet, so the line keeps growing.
            if ((textMode != 0 || titleMode != 0) && totalWidth >= screenPayloadWidth && lastValidBreakHopCount != 0) { 
      if (lastValidBreakHop < startHop) startHop=lastValidBreakHop;
                // Packs the start byte into the upper bits and the length into the low 10 bits,
                // for example start 2050 and length 40 give 2050*1024+40 = 2099240, so a line must
                // be shorter than 1024 bytes.
                owner.offsets[++owner.lastLine] = (startHop << 10) | (lastValidBreakHop-startHop);
       owner.lineParas[owner.lastLine]=(char)lineCounter;
                 owner.lineParts[owner.lastLine] = (short)part;
                 // Keeps only the first line of each paragraph.
                 if (owner.paraFirstLines[lineCounter]==0) owner.paraFirstLines[lineCounter]=(short)owner.lastLine;
                 // Line kind 1 marks a title line and 2 a text line.
                 if (titleMode != 0) owner.lineKinds[owner.lastLine]=1;
                 else owner.lineKinds[owner.lastLine]=2;
                 //set line width
                    if (textMode != 0) {
                        if (scale != 0) {
                            lineheight=owner.smallLineHeight;
                            currentX+=owner.smallLineHeight;
                        } else {lineheight=owner.fontLineHeight;
                            currentX+=owner.fontLineHeight;}    
                    } else
                    if (titleMode != 0) {lineheight=26;currentX+=26;}
                    // currentX is the vertical pen position; when the next line would reach the
                    // menu area, a new page begins, recorded in pageStarts, and the pen returns to
                    // 2.
                    if (currentX+lineheight >= height - owner.menuHeight) { pageCount++; owner.pageStarts[pageCount] = (short)owner.lastLine;
                        currentX = 2;
                    }
                    totalWidth=(scale != 0) ? owner.smallCharWidths[' '] : owner.charWidths[' '];
                    //move the characters after the break point to the start of the cache
                    int lineB=0;
                    // Characters after the break move to the front of the cache and their widths
                    // are summed again; in text, leading spaces are skipped, and in titles, '#' is
                    // dropped.
                    for(int step=lastValidBreakHopCount; step<lineLen; ++step) {
                     if (textMode != 0) {
                      char current1=lineCache[step];
                      while (current1 == ' ') current1=lineCache[++step];
                      lineCache[lineB]=lineCache[step];
                      // Only codes 0 to 126 are looked up in the width tables.
                      if (current1 >=0 && current1 <= 126) {if (scale != 0) totalWidth+=owner.smallCharWidths[current1];
                      else totalWidth+=owner.charWidths[current1];}
                     } else
       if (titleMode != 0) {
        if (titleCache[step] != '#') titleCache[lineB]=titleCache[step];
        // Title widths are fixed: '&' is 6, codes 240 and above add nothing, and all others are 8.
        if (titleCache[step] < 240 && titleCache[step] != '#') 
        totalWidth+=( (titleCache[step] == '&') ? 6 : 8);
       }
                     ++lineB;
                    }
                    lineLen=lineB;
                    if (lastValidBreakHop < startHop) lastValidBreakHop=startHop;
                    // Chooses where the next line starts: at the break if nothing was carried,
                    // past a lone carried newline, past the break if it was a space, and otherwise
                    // at the break byte itself.
                    if (lineLen == 0) {
                        startHop=lastValidBreakHop;
                        totalWidth=(scale != 0) ? owner.smallCharWidths[' '] : owner.charWidths[' '];
                    }
                    else
                    if (lineLen == 1 && lineCache[0] == '\n' && textMode != 0) {
                        lineLen=0;
                        startHop=lastValidBreakHop+1;
                       totalWidth=(scale != 0) ? owner.smallCharWidths[' '] : owner.charWidths[' '];
                    } else
                    if (lineLen == 1 && lineCache[0] == 1 && titleMode != 0) {
                        lineLen=0;
                        startHop=lastValidBreakHop+1;
                    } else
                    if (lastCharSymbol == ' ') {
                     startHop=lastValidBreakHop+1;
                    } else startHop=lastValidBreakHop;
                    // The byte that triggered the wrap may itself be a break point, so it becomes
                    // the new candidate.
                    if (titleMode != 0) {
                     if (currentChara == ' ') lastValidBreakHop=i;
                    } else
                    if (textMode != 0 && (currentChara == ' ' || currentChara == '\n' || currentChara == '(' || currentChara == ')' || currentChara == '-' || currentChara == ',' || currentChara == '!' || currentChara == ';' || currentChara == '\"' || currentChara == ':' || currentChara == '.')    ) lastValidBreakHop=i;
      }
                   // A newline ends the paragraph, and whatever remains becomes its last line.
                   if ((textMode != 0 || titleMode != 0) && owner.pageData[i] == '\n') {
        if (i < startHop) startHop = i;
      owner.offsets[++owner.lastLine] = (startHop << 10) | (i - startHop);
                        owner.lineParas[owner.lastLine]=(char)lineCounter;
                        owner.lineParts[owner.lastLine] = (short)part;
      if (owner.paraFirstLines[lineCounter]==0) owner.paraFirstLines[lineCounter]=(short)owner.lastLine;
      if (titleMode != 0) {owner.lineKinds[owner.lastLine]=1;}
      else           {owner.lineKinds[owner.lastLine]=2;}
     lineLen=0;
     totalWidth=(scale != 0) ? owner.smallCharWidths[' '] : owner.charWidths[' '];
     if (textMode != 0) {
                        // When a title follows text, the pen moves down a text line plus 4 and the
                        // next line height becomes 30; no gap is added after the last paragraph
                        // (progress == progressMax).
                        if (progress != progressMax && owner.pageData.length > i + 1) {
                         if (owner.pageData[i + 1] == '$') {lineheight=26;currentX+=(scale != 0) ? owner.smallLineHeight : owner.fontLineHeight;lineheight+=4;currentX+=4;}
                         else
                         currentX += (scale != 0) ? owner.smallLineHeight : owner.fontLineHeight;  
                        }
     } else if (titleMode != 0 && progress != progressMax) {
                        // Moves down 26 for a title line; if text follows, the pen moves 2 more
                        // and the next line height becomes the font height plus 2.
                        if (owner.pageData.length > i + 1) {
                         if (owner.pageData[i + 1] == '$') {lineheight=26;currentX+=26;}
                         else {currentX+=26;lineheight = owner.fontLineHeight;lineheight+=2;currentX+=2;}
                        }
     }
              if (currentX+lineheight >= height - owner.menuHeight) { pageCount++; owner.pageStarts[pageCount] = (short)owner.lastLine; currentX = 2;
     }
     // Leaving both modes makes the next byte choose the mode anew.
     textMode = titleMode = 0;
    } else
    if (owner.pageData[i] == '\n') {
     lineLen=0;
     totalWidth=owner.charWidths[' '];
     textMode = titleMode = 0;
    }
    // Text characters in the 0 to 126 range are cached and measured at the current scale.
    if (currentChara >= 0 && currentChara <= 126 && textMode != 0) {
                        lineCache[lineLen++] = (char)currentChara;
                        totalWidth+=(scale != 0) ? owner.smallCharWidths[currentChara] :  owner.charWidths[currentChara];
     } else 
    if (titleMode != 0) {
       // Titles keep every byte except '#', including those above 127.
       if (currentChara != '#') titleCache[lineLen++]=currentChara;
       if (currentChara < 240 && currentChara != '#') {
        totalWidth+=((currentChara == '&') ? 6 : 8);
       }
       }
        }
        // Marks the end of the last page with one past the last line; the next part's pages
        // overwrite this entry as the page count grows.
        owner.pageStarts[pageCount + 1] = (short)(owner.lastLine + 1);
  owner.lineParts[owner.lastLine]=(short)part;      
        // pageCount, currentX and lastLine carry over, so a later part continues the same page
        // sequence; only textMode and scale are reset.
        if (++part <= owner.partCounts[owner.currentChapter-1]) {textMode=scale=0;loadPart(part);}
        else break;
  }
       // Reloads part 1 so that reading begins with the first part's bytes in pageData; a
       // single-part chapter already holds them.
       if (owner.partCounts[owner.currentChapter-1] != 1) loadPart(1);
       owner.pageCount = pageCount; owner.showingPage = true;
       owner.resizing = false;
       // Undoes the finished layout if cancel arrived during the final steps.
       if (cancelled) {
              owner.menuMode = true; owner.showingPage = false;
              owner.lastLine = 0; owner.readingMode = false; owner.pageData = null;
       }
       if (!cancelled && !owner.showingPage) return;
       //commands change on the event thread, in turn with paint()
       if (owner.showingPage) display2.callSerially(new Runnable() { public void run() {owner.addCommand(owner.commands.backCommand);
       owner.removeCommand(owner.commands.openCommand); 
       owner.removeCommand(owner.commands.exitCommand); 
       owner.addCommand(owner.commands.optionsCommand);}});
       owner.repaint();
       display2.setCurrent(owner); return;
        } //try
        catch (java.lang.OutOfMemoryError ex) {
         // OutOfMemoryError is an Error, not an Exception, so it needs its own catch; both
         // handlers return the owner to the menu, but only this one shows an alert.
         owner.showAlert("Could not load chapter! Out of memory?" , "Could not load chapter", 1);
         owner.pageData = null; owner.chapterTitle = null;
         owner.menuMode = true; owner.splashVisible = false;
         owner.showingPage = false; owner.lastLine = 0; owner.readingMode = false; 
         owner.repaint(); display2.setCurrent(owner);
        }
        catch (Exception ex) {
         ex.printStackTrace();
         owner.pageData = null; owner.chapterTitle = null;
         owner.menuMode = true; owner.splashVisible = false;
         owner.showingPage = false; owner.lastLine = 0; owner.readingMode = false; 
         owner.repaint(); display2.setCurrent(owner);  
        }
    }
 
 public void cancel() {
  // Only sets the flag; run stops at its next byte check.
  cancelled=true;
 }
 public void commandAction(Command c, Displayable d) {
  if (c == cancelCommand) {
   cancel();
   // Clears the owner's chapter state and returns to the menu at once, without waiting for run to
   // notice the flag.
   owner.pageData = null; owner.lastChapter = -1;  owner.readingMode=false;
  owner.showingPage = false; owner.lastLine = 0; owner.chapterTitle = null;
   owner.menuMode = true; owner.repaint(); display2.setCurrent(owner);
  }
     }
}
