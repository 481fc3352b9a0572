/*
 * Checks that Exit ends the MIDlet from the splash, and that Exit is absent while reading a topic
 * but is offered again once back at the index.
 */
package com.garraren;

import static com.garraren.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitEndsTheMidlet() {
        start(30);
        command("Exit");
        assertTrue(destroyed());
    }

    @Test
    public void exitIsOfferedAgainBackAtTheIndex() {
        start(30);
        command("Index");
        open(4);
        assertFalse(hasCommand("Exit"));
        command("Index");
        command("Exit");
        assertTrue(destroyed());
    }
}
