/*
 * Draws a seven-entry information menu on a white canvas and opens a read-only detail form for the
 * chosen entry. The selection is tracked twice: as a 1-based selectedIndex, and as cursorY, the
 * pixel row of the selector image. Every key and pointer handler updates both together, so the
 * highlight matches the entry that showSelectedItem opens. Layout values are taken once from the
 * owning reader canvas in the constructor. Each detail form gets the same inner Back command and
 * this listener, so its Back returns here, while the menu's own Back returns to the reader canvas.
 */
package com.garraren;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;

public class AboutMenu extends Canvas implements CommandListener
{
	/**
	 * Owning canvas: it supplies the display, fonts, screen size, selector image and expiry date,
	 * and it is shown again when the menu's Back is chosen.
	 */
	private DawahCanvas reader;
	
	/**
	 * Detail form built by the last call to showSelectedItem; each selection replaces it with a
	 * new form.
	 */
	private Form       currentForm        = null;
	
	/**
	 * Must agree with itemLabels: drawItems reads the array up to index itemCount - 1, and the
	 * Down key stops at itemCount.
	 */
	private final int  itemCount          = 7;
	private String[]   itemLabels         = {"About Us", 
				    								"Legal Rights",
							    					"Earn $$", 
							    					"More Products", 
													"Promotion", 
													"Support", 
													"Suggestion/bug" 
											};
	
	/**
	 * 1-based, so entry 1 is itemLabels[0]; this matches the case numbers in showSelectedItem.
	 */
	private int        selectedIndex      = 1;
	
	/**
	 * Top pixel row of the selector image, kept one fontLineHeight per entry in step with
	 * selectedIndex.
	 */
	private int        cursorY            = 0;
	private int        firstItemY         = 0; 
	int                lastItemY          = 0;
	
	String             pendingText        = null;
	
	int                canvasHeight       = 0; 
	int                canvasWidth        = 0; 
	
	String             heading            = "About Section";
	int                headingWidth       = 0;
	
	private final Command viewCmd = new Command("View", Command.SCREEN, 1),
                          backCmd = new Command("Back", Command.BACK, 2),
                          subBackCmd= new Command("Back", Command.BACK, 1);

	public AboutMenu(DawahCanvas reader)
	{
		this.reader = reader;
		
        canvasHeight = this.reader.screenHeight;
        canvasWidth  = this.reader.screenWidth;

        // The first entry starts one pixel below the heading row. Example with fontLineHeight 16:
        // firstItemY = 17, cursorY = 17 + 8 - 4 = 21, and lastItemY = 21 + 16 * 6 = 117, which is
        // the cursor row of entry 7.
        firstItemY = this.reader.fontLineHeight + 1;
        cursorY = firstItemY + (this.reader.fontLineHeight >> 1) - 4;
        lastItemY = firstItemY + (this.reader.fontLineHeight >> 1) - 4 + this.reader.fontLineHeight * (itemCount - 1); 
        
        // Measured once so paint can centre the heading without measuring it again.
        headingWidth = this.reader.textFont.stringWidth(heading);
        
        this.addCommand(viewCmd);
        this.addCommand(backCmd);

        this.setCommandListener(this);
	}

	/**
	 * Drawing order matters: clear to white, draw the entries in black, draw the heading in green,
	 * then draw the selector image last so it sits over the entries.
	 */
	protected void paint(Graphics g)
	{
		g.setColor(255, 255, 255);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
		
        g.setColor(0, 0, 0);
        
        drawItems(g);
        
        g.setColor(0, 153, 16);
        
		g.setFont(reader.textFont);
        // Centres the heading on the top row; for example, width 176 and heading width 96 give x =
        // (176 - 96) >> 1 = 40.
        g.drawString(heading, (canvasWidth-headingWidth)>>1, 0, 0);
        
        g.drawImage(reader.selectorImage, 0, cursorY, Graphics.LEFT|Graphics.TOP);
	}

	/**
	 * The menu's Back returns to the reader, View opens the selected entry, and the detail form's
	 * Back (subBackCmd) redisplays this menu.
	 */
	public void commandAction( Command c, Displayable s ) 
	{
        if( c == backCmd )
        	reader.display.setCurrent( reader );
	    else if( c == viewCmd ) 
	    	showSelectedItem();
	    else if( c == subBackCmd )
	    	reader.display.setCurrent( this );
	}
	
	private void drawItems(Graphics g)
	{
		// Entries are numbered from 1 and drawn one fontLineHeight apart, starting at firstItemY.
		int y = firstItemY;
		
        for( int i=0; i<itemCount; i++ )
        {
        	g.drawString( (i+1) + ". " + itemLabels[i], 5, y, 0);
        	y += reader.fontLineHeight;
        }
	}

	public final void keyPressed(int keyCode)
	{
        // Raw codes 10 and 13 (newline and carriage return) and the 5 key open the entry directly;
        // all other keys are resolved through their game action.
        int gameAction = getGameAction(keyCode);
        
        if(keyCode == 10 || keyCode == 13 || keyCode == KEY_NUM5)
    		showSelectedItem();
	      else
        switch(gameAction)
        {
        	case FIRE:
	        case KEY_POUND: 
	        case KEY_STAR: 
	        {   
	    		showSelectedItem();
        	}
        	break;
           	case UP:
           	{
                // Moves up only while the cursor is below the row of entry 1; the selectedIndex
                // test guards the same bound by index.
                if((cursorY - this.reader.fontLineHeight) >= (firstItemY + (this.reader.fontLineHeight >> 1) - 4) &&
                    selectedIndex - 1 >= 1)
                {
                    cursorY -= this.reader.fontLineHeight;
                    selectedIndex--;
                    repaint();
                }
            }
	        break;
	        case DOWN:
	        {
	            // Stops at the last entry, itemCount.
	            if(selectedIndex + 1 <= itemCount)
	            {
	                cursorY += this.reader.fontLineHeight;
                    selectedIndex++;
                    repaint();
                }
	        }
	        break;
        }
	}

	/**
	 * Only Up and Down repeat while held, so holding a select key does not reopen the form.
	 */
	public final void keyRepeated(int keyCode)
    {
        int key = getGameAction(keyCode);
        if(key == UP || key == DOWN)
            keyPressed(keyCode);
    }
	
    private int itemY(int index)
    {
    	// Uses the same formula as the constructor; with fontLineHeight 16, index 3 gives 17 + 8 -
    	// 4 + 32 = 53.
    	return (firstItemY + (this.reader.fontLineHeight >> 1) - 4 + (this.reader.fontLineHeight * (index -1)));
    }

    private int indexAt(int x, int y)
    {
        // Walks bands of fontLineHeight pixels starting from y = 0. With fontLineHeight 16 and y =
        // 40, the bands [0,16] and [16,32] miss, the band [32,48] matches with index 3, and the
        // final decrement returns 2.
        int i=0,index=1;
        for(i=0;i<=lastItemY;)
        {
            if(y >= i && y <= (i + this.reader.fontLineHeight))
                break;

            i += this.reader.fontLineHeight;
            index ++;

        }
        --index;
        return index;
    }
    
    public void pointerPressed(int x, int y)
    {
        // Only taps within the list's vertical span change the selection; a tap selects but does
        // not open. The cursor row is recomputed from the new index so the two stay in step.
        if(y > 0 && y < lastItemY + this.reader.fontLineHeight)
        {
            selectedIndex = indexAt(x, y);

            cursorY = itemY(selectedIndex);
            
            repaint();
        }
    }
	
    private final void showSelectedItem()
    {
		// Builds a fresh Form for the 1-based selectedIndex and displays it; an index outside 1 to
		// 7 matches no case and changes nothing.
		switch( selectedIndex)
		{
		    case 1://"About"
		    {
		    	Image me = null;
		    	try 
		    	{
					// A failed image load is swallowed, and the ImageItem receives a null image.
					me = Image.createImage("/images/fileicon.png");
				} 
		    	catch (IOException e) 
		    	{
				}
		    	
		    	currentForm = new Form("About Dawah Kit");
		    	
		    	ImageItem i = new ImageItem("\u00a9 www.vendor.example", me, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER, "");
		    	// The expiry date is read from the reader each time this form is built.
		    	String detailsStr = "Dawah Kit v1.00\n"+
		    									"A revision & quick lookup tool for Da'ees\n"+
		    									"Based on the works of Late Sheikh Ahmed Deedat.\n"+
		    									"All rights reserved. Property of www.vendor.example\n"+
		    									"This copy expires on: " + reader.expiryDate;
		    	
		    	// A TextField's maxSize must be at least its initial text length, or the
		    	// constructor throws IllegalArgumentException; the email text is exactly 22
		    	// characters, so it fills this limit.
		    	TextField email = new TextField("Email:", "support@vendor.example", 22, TextField.EMAILADDR | TextField.UNEDITABLE);
		    	TextField website = new TextField("URL:", "www.vendor.example", 27, TextField.URL | TextField.UNEDITABLE);

		    	currentForm.append(i);
		    	currentForm.append(detailsStr);
		    	currentForm.append(email);
		    	currentForm.append(website);
		    	
		    	// Adding subBackCmd with this listener routes the form's Back to the subBackCmd
		    	// branch of commandAction, which redisplays the menu; every case below repeats
		    	// this step.
		    	currentForm.addCommand(subBackCmd);
		    	currentForm.setCommandListener(this);
		    	
		    	reader.display.setCurrent(currentForm);
		    }
		    break;
		    case 2://"Legal Rights"
		    {
		    	 currentForm = new Form("Legal Rights");
		    	 String legalStr = "This is public property and public knowledge.\n\n"+
		    	 								"Distributing this software freely is encouraged.\n\n"+
		    	 								"For more information please write to: support@vendor.example";
		    	 
		    	 currentForm.append(legalStr);
		    	 
		    	 currentForm.addCommand(subBackCmd);
		    	 currentForm.setCommandListener(this);
		    	
		    	 reader.display.setCurrent(currentForm);
		    }
		    break;   
		    case 3://"Earn $$"
		    {
		    	currentForm = new Form("Earn $$");
		    	String moneyStr = "Become a Retailer!\n\n"+
		    									"If you are interested in becoming a vendor.example reseller in your " +
		    									"country, write to us at support@vendor.example with details about "+
		    									"your company or website, the products you're interested in, the " +
		    									"country & cities you'll wish to sell our products in, and your sales" +
		    									" forecast for each product. We will go through the request and get " +
		    									"back to you shortly.\n\n\n";
		    	String affiliateStr = "Become an Affiliate!\n\n"+
												"If you are interested in earning some quick $$ and wouldn't mind "+
												"promoting our products on your website, write to us at " +
												"support@vendor.example with details about your website/company and the " +
												"average volume of visitors you receive per week and we'll provide " +
												"you with more details. Your request will be considered and you'll " +
												"receive a response shortly thereafter.\n";
		    	
		    	currentForm.append(moneyStr);
		    	currentForm.append(affiliateStr);
		    	
		    	currentForm.addCommand(subBackCmd);
		    	currentForm.setCommandListener(this);
		    	reader.display.setCurrent(currentForm);
		    }
		    break;
		    case 4://"More Products"
		    {
		    	currentForm = new Form("More Islamic Softwares");
		    	String moreProductsStr = "Check out other Islamic Products at:";
		    	TextField url = new TextField("URL:", "www.vendor.example", 30, TextField.URL | TextField.UNEDITABLE);
		    	
		    	currentForm.append(moreProductsStr);
		    	currentForm.append(url);
		    	
		    	currentForm.addCommand(subBackCmd);
		    	currentForm.setCommandListener(this);
		    	reader.display.setCurrent(currentForm);
		    }
		    break;
		    case 5://"Promotion"
		    {
		    	currentForm = new Form("Promote vendor.example");
		    	String promotionStr = "Promote the Islamic products available at www.vendor.example by telling your friends and family about them.";
		    	
		    	currentForm.append(promotionStr);
		    	
		    	currentForm.addCommand(subBackCmd);
		    	currentForm.setCommandListener(this);
		    	reader.display.setCurrent(currentForm);
		    }
		    break;
		    case 6://"Support"
		    {
		    	currentForm = new Form("Support vendor.example");
		    	String supportStr = "Please make sincere dua for the team at Vendor, plus the authors of this products contents. If you wish to support us otherwise, please buy one of our products";		    	
		    	
		    	currentForm.append(supportStr);
		    	
		    	currentForm.addCommand(subBackCmd);
		    	currentForm.setCommandListener(this);
		    	reader.display.setCurrent(currentForm);
		    }
		    break;
		    case 7://"Suggestion/bug"
		    {
		    	currentForm = new Form("Suggestions");
		    	String contactStr = "If you have any suggestions or would like to report a bug, please send an email to support@vendor.example";
		    	
		    	currentForm.append(contactStr);
		    	currentForm.addCommand(subBackCmd);
		    	currentForm.setCommandListener(this);
		    	reader.display.setCurrent(currentForm);
		    }
		    break;
	    }
    }
}
