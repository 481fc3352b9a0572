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
}
