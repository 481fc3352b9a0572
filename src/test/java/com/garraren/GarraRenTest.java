/*
 * Drives the main commands as one session, in name order, each step starting on the screen the
 * previous step left. It covers leaving the splash with Index, the seven About entries, opening
 * the selected topic, Go to End and Go to Start in the reader, and Jump to Topic with valid, empty
 * and out-of-range numbers, followed by Cancel.
 */
package com.garraren;

import static com.garraren.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GarraRenTest {

    @BeforeClass
    public static void startMidlet() {
        start(30);
    }

    @Test
    public void step1IndexLeavesSplash() {
        assertTrue(canvas.splashVisible);
        command("Index");
        assertFalse(canvas.splashVisible);
        assertTrue(DawahCanvas.menuMode);
        assertSame(canvas, current());
    }

    @Test
    public void step2AboutListsSevenEntriesEachOpeningItsForm() {
        command("About");
        assertTrue(current() instanceof AboutMenu);
        // Must match the About menu's rows in order: FIRE opens the selected row, Back returns to
        // the menu, and DOWN moves to the next row.
        String[] titles = {"About Dawah Kit", "Legal Rights", "Earn $$", "More Islamic Softwares",
                "Promote vendor.example", "Support vendor.example", "Suggestions"};
        for (int i = 0; i < titles.length; i++) {
            key(Canvas.FIRE);
            assertEquals(titles[i], title());
            command("Back");
            assertTrue(current() instanceof AboutMenu);
            key(Canvas.DOWN);
        }
        command("Back");
        assertSame(canvas, current());
    }

    @Test
    public void step3OpenLoadsTheSelectedTopic() {
        // Step 2 returned to the index with topic 1 selected, so DOWN selects topic 2 before Open.
        key(Canvas.DOWN);
        command("Open");
        waitForPage();
        assertEquals(2, DawahCanvas.currentChapter);
        assertFalse(DawahCanvas.menuMode);
    }

    @Test
    public void step4GoToEndAndStartInTheReader() {
        open(1);
        command("Go to End");
        assertEquals(DawahCanvas.pageCount, DawahCanvas.currentPage);
        // Requires more than one page so that End and Start really land on different pages.
        assertTrue(DawahCanvas.pageCount > 1);
        command("Go to Start");
        assertEquals(1, DawahCanvas.currentPage);
    }

    @Test
    public void step5JumpToTopicOpensIt() {
        open(3);
        assertEquals(3, DawahCanvas.currentChapter);
        assertEquals(1, DawahCanvas.currentPage);
    }

    @Test
    public void step6JumpToTopicRefusesEmptyAndOutOfRangeNumbers() {
        // Tries an empty field and a number past the last topic; both must give the same alert.
        for (String number : new String[] {"", "55"}) {
            command("Jump to Topic");
            ((TextField) ((Form) current()).get(0)).setString(number);
            command("Ok");
            assertTrue(current() instanceof Alert);
            assertEquals("Chapter not found", ((Alert) current()).getString());
            // Dismisses the alert so the next round finds the reader and its commands.
            onEventThread(() -> canvas.display.setCurrent(canvas));
        }
        // The refused numbers must leave topic 3, from step 5, still open.
        assertEquals(3, DawahCanvas.currentChapter);
        command("Jump to Topic");
        command("Cancel");
        assertSame(canvas, current());
    }
}
