/*
 * On a wide device the index shows two columns. RIGHT moves from topic 1 to 2 and DOWN moves a
 * whole row (2 to 4). Go to End lands on 54 in the right column and LEFT gives 53. After Go to
 * Start, Go to End keeps the left column and gives 53.
 */
package com.garraren;

import static com.garraren.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TwoColumnIndexTest {

    @Test
    public void leftAndRightMoveBetweenColumnsAndGoToEndKeepsTheColumn() {
        start(30, "--device", "org/microemu/device/default/wide.xml");
        command("Index");
        key(Canvas.RIGHT);
        assertEquals(2, DawahCanvas.currentChapter);
        key(Canvas.DOWN);
        assertEquals(4, DawahCanvas.currentChapter);
        command("Go to End");
        assertEquals(54, DawahCanvas.currentChapter);
        key(Canvas.LEFT);
        assertEquals(53, DawahCanvas.currentChapter);
        command("Go to Start");
        assertEquals(1, DawahCanvas.currentChapter);
        command("Go to End");
        assertEquals(53, DawahCanvas.currentChapter);
    }
}
