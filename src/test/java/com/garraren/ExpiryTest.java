/*
 * With the expiry date left as shipped, startup shows the expired notice, and Ok ends the MIDlet.
 */
package com.garraren;

import static com.garraren.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class ExpiryTest {

    @Test
    public void shippedCopyHasExpiredAndOkExits() {
        start(null);
        assertEquals("Copy has expired", title());
        command("Ok");
        assertTrue(destroyed());
    }
}
