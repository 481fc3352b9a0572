/*
 * Five days before expiry a reminder appears; Cancel goes to the splash, and any key, here LEFT,
 * leaves it for the index, which offers Open.
 */
package com.garraren;

import static com.garraren.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ExpiryReminderTest {

    @Test
    public void reminderCancelShowsSplashThatAnyKeyLeaves() {
        start(5);
        assertEquals("Expiry Reminder", title());
        command("Cancel");
        assertSame(canvas, current());
        assertTrue(canvas.splashVisible);
        key(Canvas.LEFT);
        assertFalse(canvas.splashVisible);
        assertTrue(DawahCanvas.menuMode);
        assertTrue(hasCommand("Open"));
    }
}
