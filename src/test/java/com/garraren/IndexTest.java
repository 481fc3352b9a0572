/*
 * Tests the index screen of DawahCanvas in name order within one session. It covers leaving the
 * splash by a tap, wrap-round selection, Go to End and Go to Start, and the scroll bar at the
 * right edge stepping between index screens. It also checks that a tap on a row selects on press
 * and opens on release, and that FIRE and key 5 open the selected topic. The private paging fields
 * screenPage and pagesPerScreen are read by reflection.
 */
package com.garraren;

import static com.garraren.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IndexTest {

    @BeforeClass
    public static void startMidlet() {
        start(30);
    }

    /** The y of the index row that shows topic n of the first screen (one column). */
    static int rowY(int n) {
        return canvas.titleFont.getHeight() + (n - 1) * canvas.fontLineHeight + canvas.fontLineHeight / 2;
    }

    @Test
    public void step1TapLeavesSplash() {
        // A tap anywhere on the splash leaves it, with topic 1 selected.
        tap(canvas.screenWidth / 2, canvas.screenHeight / 2);
        assertFalse(canvas.splashVisible);
        assertTrue(DawahCanvas.menuMode);
        assertEquals(1, DawahCanvas.currentChapter);
    }

    @Test
    public void step2UpAndDownWrapRound() {
        key(Canvas.DOWN);
        assertEquals(2, DawahCanvas.currentChapter);
        // The second UP goes from topic 1 to the last topic and jumps to the last index screen.
        key(Canvas.UP);
        key(Canvas.UP);
        assertEquals(DawahCanvas.chapterNames.length, DawahCanvas.currentChapter);
        assertEquals(field("pagesPerScreen"), field("screenPage"));
        // DOWN from the last topic wraps to topic 1 and the first screen.
        key(Canvas.DOWN);
        assertEquals(1, DawahCanvas.currentChapter);
        assertEquals(1, field("screenPage"));
    }

    @Test
    public void step3GoToEndAndStart() {
        command("Go to End");
        assertEquals(DawahCanvas.chapterNames.length, DawahCanvas.currentChapter);
        assertEquals(field("pagesPerScreen"), field("screenPage"));
        command("Go to Start");
        assertEquals(1, DawahCanvas.currentChapter);
        assertEquals(1, field("screenPage"));
    }

    @Test
    public void step4ScrollBarTapAndDragMoveBetweenScreens() {
        // Two pixels from the right edge is where the test expects the scroll bar to respond.
        int x = canvas.screenWidth - 2;
        tap(x, canvas.screenHeight - 1);
        assertEquals(field("pagesPerScreen"), field("screenPage"));
        tap(x, 0);
        assertEquals(1, field("screenPage"));
        assertEquals(1, DawahCanvas.currentChapter);
        // Pressing at the top and dragging to the bottom must reach the last screen before the
        // release; the release is sent only so no drag is left open.
        access().pointerPressed(x, 1);
        access().pointerDragged(x, canvas.screenHeight - 1);
        settle();
        assertEquals(field("pagesPerScreen"), field("screenPage"));
        access().pointerReleased(x, 0);
        settle();
    }

    @Test
    public void step5TapOnATopicSelectsAndOpensIt() {
        // Press alone selects without opening, so menuMode stays true until the release.
        access().pointerPressed(20, rowY(3));
        settle();
        assertEquals(3, DawahCanvas.currentChapter);
        assertTrue(DawahCanvas.menuMode);
        access().pointerReleased(20, rowY(3));
        waitForPage();
        assertEquals(3, DawahCanvas.currentChapter);
        assertFalse(DawahCanvas.menuMode);
    }

    @Test
    public void step6FireLeavesTheReaderAndOpensTheSelectedTopic() {
        // FIRE in the reader goes back to the index with topic 3 still selected, so DOWN then
        // picks topic 4.
        key(Canvas.FIRE);
        assertTrue(DawahCanvas.menuMode);
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        waitForPage();
        assertEquals(4, DawahCanvas.currentChapter);
        assertFalse(DawahCanvas.menuMode);
    }

    @Test
    public void step7KeyFiveOpensTheSelectedTopic() {
        // Index from topic 4 followed by DOWN selects topic 5, which the numeric 5 key then opens.
        command("Index");
        key(Canvas.DOWN);
        keyCode(Canvas.KEY_NUM5);
        waitForPage();
        assertEquals(5, DawahCanvas.currentChapter);
    }
}
