package com.garraren;

import javax.microedition.lcdui.Graphics;

public class PageRenderer 
{
	private DawahCanvas reader;
	
	public PageRenderer(DawahCanvas reader)
	{
		this.reader = reader;
	}
	
	public final void renderPage(Graphics g)
    {
        try
        {
        	int y = reader.columns;

        	//If we cannot find pageData, let's quit gracefully.
        	try{
        		if(reader.pageData == null)
        		{
        			reader.showingPage = false;
        			reader.readingMode = false;
        			reader.menuMode = true;
        			reader.currentChapter = 0;
        			
        			reader.showAlert("Chapter not found! Installation seems to be corrupt", "Installation corrupt!", 1);
        			
        			reader.repaint();
        			
        			return;
        		}
        	}
        	catch(Exception e)
        	{
        		e.printStackTrace();
        	}

            if(reader.bookmarkLoading)
            {
                System.out.println("Loading for bookmark: " + reader.currentPage);
                reader.bookmarkLoading = false;
            }

            boolean flag[] = new boolean[1];
            int pos = 0;
            int flagIndex = 0;
            int length = 0;
            long offset = 0L;
            int lineStart = reader.pageStarts[reader.currentPage];
            if(reader.currentPage == 1)
                lineStart = 0;

            if(lineStart >= reader.lastLine) return;

            int lineEnd = reader.pageStarts[reader.currentPage + 1];
            int bufferExceeded = 0;
            char lineChars[] = new char[300];

            g.setColor(0,0,0);
            
            for(int k = lineStart; k < lineEnd; k++)
            {
            		try{
                        pos = 0;
                        flag[flagIndex] = false;
                        length = 0;
                        offset = reader.offsets[k + 1];
                        int startPos = (int)(offset >> 10) - 1;          	//startpos
                        int endPos = (int)(offset & 1023L) + startPos + 1;			//endpos
                        	
                        //Save browsing history
                        if(reader.lineParts[k + 1] != reader.loadedPart)
                        	reader.progressTask.loadPart(reader.lineParts[k + 1]);
                        
                        if(startPos >= 0)
                        {
                            length = endPos - startPos;
                            int byteCount = 0;
                            int charIndex = 0;
                            for(pos = startPos; pos++ < endPos;)
                            {
                                //First check to see if we are exceeding the pageBuffer,
                                if(pos > reader.dataLength - 1)
                                {
                                    length = startPos - pos;
                                    bufferExceeded = 1;
                                    break;
                                }

                            	if(reader.lineKinds[k + 1] == '\u0001')
                                {
                                    byte shaped;
                                    if((shaped = (byte)reader.shapeChar(pos, flag)) != 0 &&
                                        (reader.pageData[pos] & 0xff) != 0 &&
										(reader.pageData[pos] & 0xff) != 35)
                                    	reader.lineBuffer[byteCount++] = shaped;
                                }
                            	else
                                    if(reader.pageData[pos] != '\n' && reader.pageData[pos] != 0)
                                        if(reader.pageData[pos] != ' ')
                                            lineChars[charIndex] = (char)(reader.pageData[pos] + 1);
                                        else
                                            lineChars[charIndex] = (char)reader.pageData[pos];
                                charIndex++;
                            }
                            g.setFont(reader.textFont);
                            if(byteCount != 0)
                                if(reader.lineKinds[k + 1] == '\u0001')
                                {
                                    reader.drawText(g, reader.lineBuffer, byteCount - 1, y + 4, false, (reader.screenWidth - reader.scrollBarWidth - 3));
                                    y += (26);
                                }
                            if(reader.lineKinds[k + 1] == '\u0002')
                            { 
	                            char pgLabel = reader.lineParas[k + 1];
	                            if(DawahCanvas.paraStyles[pgLabel] == DawahCanvas.sizeSmall)
                                {
	                            	g.setColor(204,102,0);
	                            	g.setFont(reader.smallFont);
	                            	g.drawChars(lineChars, 0, length - 1, 2, y, 0);
	                            	y += reader.smallLineHeight;
	                            	g.setColor(0,0,0);
                                }
	                            else if(DawahCanvas.paraStyles[pgLabel] == DawahCanvas.sizeLarge)
                                {
	                            	g.setColor(0, 0, 128);
	                            	g.setFont(reader.textFont);
	                            	g.drawChars(lineChars, 0,  length - 1, reader.leftMargin + 8, y, 0);
	                            	g.setColor(0,0,0);
	                            	y += reader.smallLineHeight;
                                }
	                            else
                                {
	                            	g.setFont(reader.textFont);
	                            	g.setColor(0,0,0);
	                            	g.drawChars(lineChars, 0,  length - 1, reader.leftMargin, y, 0);
	                            	y += reader.fontLineHeight;
                                }
                                //If state of k+2 is a verse number, then add some vertical padding, else don't
                            	if(reader.lineKinds.length > (k + 2))                                
                                if(reader.lineKinds[k + 2] == '\u0001')
                                	y += (4);//space after chapter label before next verse follows                                
                            }
                            if(k >= reader.lastLine - 1 || bufferExceeded == 1) break;
                        }
                    } catch(Exception _ex)
                    {
                    	_ex.printStackTrace();
                    }
                }
            } catch(Exception e)
            {
                e.printStackTrace();
            }
        
    }
}
