/*
 * Draws a vertical scroll bar at the right screen edge and maps between a 1-based position among
 * the items and a handle on its track. setItemCount and setPosition clamp the position into
 * 1..itemCount, and paint, the hit tests and positionForY all derive the handle from that state.
 */
package com.garraren;

import javax.microedition.lcdui.Graphics;

public class ScrollBar {

    private static final int barWidth = 6;
    private static final int minHandleLength = 8;

    private int trackX;
    private int trackTop;
    private int trackLength;

    private int itemCount = 1;
    private int position = 1;

    public ScrollBar(int screenWidth, int screenHeight, int top) {
        trackX = screenWidth - barWidth;
        trackTop = top;
        trackLength = screenHeight - top;
    }

    public int getBarWidth() {
        return barWidth;
    }

    public void setItemCount(int count) {
        itemCount = (count < 1) ? 1 : count;
        // Re-clamps the current position so it stays valid after the count shrinks.
        setPosition(position);
    }

    public void setPosition(int pos) {
        if(pos > itemCount)
            pos = itemCount;
        position = (pos < 1) ? 1 : pos;
    }

    public void scrollUp() {
        setPosition(position - 1);
    }

    public void scrollDown() {
        setPosition(position + 1);
    }

    private int handleLength() {
        int length = trackLength / itemCount;
        return (length < minHandleLength) ? minHandleLength : length;
    }

    private int handleY() {
        if(itemCount == 1)
            return trackTop;
        // Spreads positions evenly over the track minus the handle; for example, with a track of
        // 100, 4 items and a handle of 25, position 3 gives top + 75*2/3 = top + 50.
        return trackTop + (trackLength - handleLength()) * (position - 1) / (itemCount - 1);
    }

    public void paint(Graphics g) {
        g.setColor(0xDDDDDD);
        g.fillRect(trackX, trackTop, barWidth, trackLength);
        g.setColor(0x009910);
        g.fillRect(trackX + 1, handleY(), barWidth - 2, handleLength());
    }

    public boolean isOnTrack(int x, int y) {
        return x >= trackX && y >= trackTop && y < trackTop + trackLength;
    }

    public boolean isOnHandle(int x, int y) {
        int top = handleY();
        return isOnTrack(x, y) && y >= top && y < top + handleLength();
    }

    public int positionForY(int y) {
        // Splits the track into equal bands, one per item; with a track of 100 and 4 items, y 60
        // below the top gives 1 + 240/100 = 3.
        int pos = 1 + (y - trackTop) * itemCount / trackLength;
        if(pos < 1)
            return 1;
        return (pos > itemCount) ? itemCount : pos;
    }
}
