/*
 * Checks that Zoom In and Zoom Out step the font size between small, medium and large, and relay
 * the open topic, with a larger size giving more lines. The chosen size is kept, as a freshly
 * built canvas shows. On the index, zoom keeps the selector on the selected topic's row and
 * reloads the topic read last.
 */
package com.garraren;

import static com.garraren.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Test;

public class ZoomTest {

    /**
     * Waits for the new layout, then checks the size and that topic 3 is still open in the reader.
     */
    private static void zoom(String label, int expectedSize) {
        command(label);
        waitForPage();
        assertEquals(expectedSize, canvas.fontSizeSetting);
        assertEquals(3, DawahCanvas.currentChapter);
        assertFalse(DawahCanvas.menuMode);
    }

    @Test
    public void zoomLaysTheTopicOutAgainAndTheSizeIsKept() {
        start(30);
        command("Index");
        open(3);
        int smallLines = DawahCanvas.lastLine;
        zoom("Zoom In", Font.SIZE_MEDIUM);
        zoom("Zoom In", Font.SIZE_LARGE);
        assertTrue(DawahCanvas.lastLine > smallLines);
        zoom("Zoom Out", Font.SIZE_MEDIUM);
        zoom("Zoom Out", Font.SIZE_SMALL);
        zoom("Zoom In", Font.SIZE_MEDIUM);
        DawahCanvas[] next = new DawahCanvas[1];
        // A canvas built after zooming starts with the size last chosen, so the setting outlives
        // the canvas.
        onEventThread(() -> next[0] = new DawahCanvas(display, midlet));
        assertEquals(Font.SIZE_MEDIUM, next[0].fontSizeSetting);
    }

    @Test
    public void zoomOnTheIndexKeepsTheSelectorOnTheTopic() {
        start(30);
        // Key 5 leaves the splash with topic 1 selected, so two DOWNs select topic 3.
        keyCode(Canvas.KEY_NUM5);
        key(Canvas.DOWN);
        key(Canvas.DOWN);
        command("Zoom In");
        assertEquals(3, DawahCanvas.currentChapter);
        // rowY is evaluated after the zoom, so the expected cursor position uses the new font
        // metrics.
        assertEquals(IndexTest.rowY(3) - 6, field("cursorY"));
    }

    @Test
    public void zoomOnTheIndexReloadsTheTopicLastRead() {
        start(30);
        command("Index");
        open(3);
        command("Index");
        command("Zoom In");
        key(Canvas.FIRE);
        waitForPage();
        assertEquals(3, DawahCanvas.currentChapter);
        // Non-null page data shows that FIRE loaded topic 3 again after the zoom on the index.
        assertNotNull(DawahCanvas.pageData);
    }
}
