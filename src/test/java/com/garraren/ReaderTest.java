/*
 * Tests the reader on topic 1, which setup opens and rewinds to page 1 before every test. The
 * tests check page turning by key and by scroll bar, and the first page's layout through the
 * static line arrays and through colours found in a fresh paint. They also check that glyphs after
 * an ampersand still draw, and that every other topic opens with a laid-out first line.
 */
package com.garraren;

import static com.garraren.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ReaderTest {

    @BeforeClass
    public static void startMidlet() {
        start(30);
        command("Index");
    }

    /**
     * Runs before each test, since the tests have no fixed order and each needs a known page.
     */
    @Before
    public void openTopicOne() {
        open(1);
        command("Go to Start");
    }

    @Test
    public void upAndDownTurnThePagesWithinTheTopic() {
        // UP on page 1 stays put: reader paging does not wrap as the index does.
        key(Canvas.UP);
        assertEquals(1, DawahCanvas.currentPage);
        key(Canvas.DOWN);
        assertEquals(2, DawahCanvas.currentPage);
        // pageCount presses from page 2 overshoot the end, so this checks that paging stops at the
        // last page.
        for (int i = 0; i < DawahCanvas.pageCount; i++) {
            key(Canvas.DOWN);
        }
        assertEquals(DawahCanvas.pageCount, DawahCanvas.currentPage);
        key(Canvas.UP);
        assertEquals(DawahCanvas.pageCount - 1, DawahCanvas.currentPage);
        command("Index");
        assertTrue(DawahCanvas.menuMode);
    }

    @Test
    public void scrollBarTapsAndDragsTurnThePages() {
        int x = canvas.screenWidth - 2;
        int bottom = canvas.screenHeight - 1;
        tap(x, bottom);
        assertEquals(DawahCanvas.pageCount, DawahCanvas.currentPage);
        tap(x, 0);
        assertEquals(1, DawahCanvas.currentPage);
        access().pointerPressed(x, 1);
        access().pointerDragged(x, bottom);
        settle();
        assertEquals(DawahCanvas.pageCount, DawahCanvas.currentPage);
        access().pointerReleased(x, bottom);
        settle();
    }

    @Test
    public void firstPageDrawsTheArabicTitleBothStylesAndTheTopicName() {
        assertTrue(DawahCanvas.pageCount > 1);
        assertEquals(1, DawahCanvas.lineKinds[1]);
        assertEquals(DawahCanvas.sizeSmall, DawahCanvas.paraStyles[DawahCanvas.lineParas[5]]);
        assertEquals(DawahCanvas.sizeLarge, DawahCanvas.paraStyles[DawahCanvas.lineParas[6]]);
        // shows scans every pixel of a fresh paint for the exact colour; each message names what
        // that colour is taken to mark.
        assertTrue("Arabic glyphs", shows(0x339933));
        assertTrue("small style", shows(0xCC6600));
        assertTrue("large style", shows(0x000080));
        assertEquals("1. Aids and homosexuality", DawahCanvas.chapterTitle);
    }

    @Test
    public void anAmpersandInATitleLineLeavesTheGlyphsAfterItDrawn() {
        int[] pixels = new int[40 * 20];
        onEventThread(() -> {
            Image image = Image.createImage(40, 20);
            // Draws a two-byte line starting with '&' onto a small image; the test passes if any
            // pixel has the Arabic glyph colour, that is, if the byte after the ampersand was
            // still drawn.
            canvas.drawText(image.getGraphics(), new byte[] {'&', (byte) 185}, 1, 2, false, 30);
            image.getRGB(pixels, 0, 40, 0, 0, 40, 20);
        });
        assertTrue(Arrays.stream(pixels).anyMatch(p -> (p & 0xFFFFFF) == 0x339933));
    }

    @Test
    public void everyTopicOpens() {
        // Starts at 2 because setup already opened topic 1, and runs through the last topic name.
        for (int topic = 2; topic <= DawahCanvas.chapterNames.length; topic++) {
            open(topic);
            assertEquals(topic, DawahCanvas.currentChapter);
            assertTrue(DawahCanvas.lastLine > 0);
            assertEquals(1, DawahCanvas.lineKinds[1]);
        }
    }
}
