/*
 * Shows a titled, numbered list in one or more columns and lets the user move a 1-based selection
 * with keys or taps. paint draws the title centred on the top line, then the visible rows, with a
 * selector image beside the selected entry. It also scrolls firstRow so the selected row stays on
 * screen. Line height, font and selector image all come from the DawahCanvas passed in. titleText
 * is static, so every instance shows whatever was set last.
 */
package com.garraren;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ReaderCanvas extends Canvas
{
    /**
     * Static and shared by all instances, so it must be set before the screen that should show it
     * paints.
     */
    public static String titleText = "";

    private DawahCanvas reader;

    private String[] items = null;
    private int columns = 1;
    /**
     * Counts from 1: entry i of items (0-based) is the selection when i + 1 equals this.
     */
    private int selectedIndex = 1;
    /**
     * Top visible row; only paint changes it, so a scroll shows up on the next paint.
     */
    private int firstRow = 0;

    public ReaderCanvas(DawahCanvas reader)
    {
        this.reader = reader;
    }

    public void setItems(String[] items)
    {
        this.items = items;
    }

    public void setColumns(int columns)
    {
        this.columns = columns;
    }

    public int getCurrentItem()
    {
        return selectedIndex;
    }

    private int visibleRows()
    {
        // The title takes one line plus a 1-pixel gap; with height 100 and line height 12 this
        // gives (100 - 13) / 12 = 7 rows.
        return (getHeight() - reader.fontLineHeight - 1) / reader.fontLineHeight;
    }

    public void paint(Graphics g)
    {
        int width = getWidth();

        g.setColor(255, 255, 255);
        g.fillRect(0, 0, width, getHeight());

        g.setFont(reader.textFont);
        g.setColor(0, 153, 16);
        g.drawString(titleText, (width - reader.textFont.stringWidth(titleText)) >> 1, 0, 0);

        if(items == null)
            return;

        //keep the selected row in view
        int selectedRow = (selectedIndex - 1) / columns;
        if(selectedRow < firstRow)
            firstRow = selectedRow;
        else if(selectedRow >= firstRow + visibleRows())
            firstRow = selectedRow - visibleRows() + 1;

        int columnWidth = width / columns;
        g.setColor(0, 0, 0);
        // Draws from the first entry of firstRow up to the end of the last visible row, or of
        // items if that comes first.
        for(int i = firstRow * columns; i < items.length && i < (firstRow + visibleRows()) * columns; i++)
        {
            int x = (i % columns) * columnWidth;
            // Rows start one line plus one pixel down, below the title.
            int y = reader.fontLineHeight + 1 + (i / columns - firstRow) * reader.fontLineHeight;
            g.drawString((i + 1) + ". " + items[i], x + 5, y, 0);
            // The selector goes at the column's left edge; the text is indented 5 pixels to leave
            // room for it.
            if(i + 1 == selectedIndex)
                g.drawImage(reader.selectorImage, x, y + (reader.fontLineHeight >> 1) - 4, Graphics.LEFT | Graphics.TOP);
        }
    }

    public void keyPressed(int keyCode)
    {
        int gameAction = getGameAction(keyCode);
        // UP steps back one full row (columns entries) and is refused if that would go below 1;
        // with 2 columns, selectedIndex 2 cannot move up.
        if(gameAction == UP && selectedIndex - columns >= 1)
            selectedIndex -= columns;
        else if(gameAction == DOWN && items != null && selectedIndex + columns <= items.length)
            selectedIndex += columns;
        else
            return;
        // Repaints only when the selection actually moved.
        repaint();
    }

    public void keyRepeated(int keyCode)
    {
        int gameAction = getGameAction(keyCode);
        // Only up and down auto-repeat; both reuse the bounds checks in keyPressed.
        if(gameAction == UP || gameAction == DOWN)
            keyPressed(keyCode);
    }

    public void pointerPressed(int x, int y)
    {
        // Integer division truncates toward zero, so a tap in the title (y = 5, line height 12
        // gives -8 / 12 = 0) lands on row 0; the y check below rejects it.
        int row = (y - reader.fontLineHeight - 1) / reader.fontLineHeight;
        // Example: line height 12, width 240, 2 columns, firstRow 0, tap at (150, 30): row (30 -
        // 13) / 12 = 1, item 1 * 2 + 150 / 120 + 1 = 4.
        int item = (firstRow + row) * columns + x / (getWidth() / columns) + 1;
        if(y > reader.fontLineHeight && row < visibleRows() && items != null && item <= items.length)
        {
            selectedIndex = item;
            repaint();
        }
    }
}
