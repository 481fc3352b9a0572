/*
 * Exercises saving and restoring bookmarks through the emulated phone, with steps run in name
 * order because each one continues from the screen and store left by the one before. Step 1 saves
 * topic 1, page 2 into the second list entry, which the store keeps under key bmark1 as topic,
 * page and paragraph label separated by commas. Later steps read it back, tap an empty entry, and
 * check that overwriting asks first. The last step checks the store's defaults for a key that was
 * never written.
 */
package com.garraren;

import static com.garraren.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BookmarkTest {

    /**
     * Starts with the expiry date 30 days ahead and leaves the splash, so the reader commands are
     * available.
     */
    @BeforeClass
    public static void startMidlet() {
        start(30);
        command("Index");
    }

    /**
     * Carries the stored string from step 1 to steps 2 and 4; this works only because of the fixed
     * method order.
     */
    private static String saved;

    /** Opens the bookmark list of this command and waits for its labels. */
    private static String[] bookmarks(String label) {
        command(label);
        Object screen = current();
        // The list's entries are set after the screen appears, so this waits until they are no
        // longer null before reading them.
        waitFor(() -> field(screen, ReaderCanvas.class, "items") != null);
        settle();
        return (String[]) field(screen, ReaderCanvas.class, "items");
    }

    @Test
    public void step1SaveBookmarkStoresTopicPageAndParagraph() {
        open(1);
        // DOWN in the reader turns to page 2, the page the bookmark should record.
        key(Canvas.DOWN);
        bookmarks("Save Bookmark");
        assertEquals("Save Bookmark", ReaderCanvas.titleText);
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        assertSame(canvas, current());
        saved = RecordStoreHelper.getString("bmark1", "");
        // The stored form is topic, page, then the page label, so topic 1, page 2 starts with
        // "1,2,".
        assertEquals("1,2," + canvas.currentPageLabel(), saved);
    }

    @Test
    public void step2GoToBookmarkOpensTheTopicAtItsPage() {
        open(3);
        String[] labels = bookmarks("Go to Bookmark");
        assertEquals("Goto Bookmark", ReaderCanvas.titleText);
        assertEquals(" <empty>", labels[0]);
        // substring(4) drops the "1,2," prefix to leave the paragraph label; this depends on topic
        // and page each being a single digit.
        assertEquals("Aids and homosexuality, Para " + saved.substring(4), labels[1]);
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        waitForPage();
        assertEquals(1, DawahCanvas.currentChapter);
        assertEquals(2, DawahCanvas.currentPage);
    }

    @Test
    public void step3ATappedEmptySlotIsNotFound() {
        bookmarks("Go to Bookmark");
        // Maps to entry 3 through ReaderCanvas.pointerPressed: with line height 12, y is 36 + 6 +
        // 1 = 43, and (43 - 13) / 12 = 2 gives row 2, that is item 3 in one column.
        tap(20, canvas.fontLineHeight * 3 + canvas.fontLineHeight / 2 + 1);
        assertEquals(3, ((BookmarkScreen) current()).getCurrentItem());
        key(Canvas.FIRE);
        assertEquals("Bookmark not found!", ((Alert) current()).getString());
        // Puts the reader back in place of the alert so the next step starts from it.
        onEventThread(() -> canvas.display.setCurrent(canvas));
    }

    @Test
    public void step4ATakenSlotIsOverwrittenOnlyAfterYes() {
        // Step 2 left topic 1 on page 2, so DOWN moves to page 3, which Yes should store as
        // "1,3,...".
        key(Canvas.DOWN);
        bookmarks("Save Bookmark");
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        assertEquals("Overwrite existing bookmark?", ((StringItem) ((Form) current()).get(0)).getText());
        // No must leave both the list and the stored bookmark unchanged; FIRE then asks again, and
        // this time Yes replaces the entry.
        command("No");
        assertTrue(current() instanceof BookmarkScreen);
        assertEquals(saved, RecordStoreHelper.getString("bmark1", ""));
        key(Canvas.FIRE);
        command("Yes");
        assertSame(canvas, current());
        assertTrue(RecordStoreHelper.getString("bmark1", "").startsWith("1,3,"));
    }

    @Test
    public void step5AKeyNeverStoredGivesItsDefault() {
        // Checks both the open-store readers and the one-call helpers return the supplied default
        // for a missing key.
        RecordStore rs = RecordStoreHelper.openStore();
        assertEquals("x", RecordStoreHelper.readString(rs, "none", "x"));
        assertTrue(RecordStoreHelper.readBoolean(rs, "none", true));
        RecordStoreHelper.closeStore(rs);
        assertEquals("x", RecordStoreHelper.getString("none", "x"));
        assertTrue(RecordStoreHelper.getBoolean("none", true));
    }
}
