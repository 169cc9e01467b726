/*
 * Drives the title menu through the harness: toTitleEntry opens the menu on a given entry, press
 * sends a key code to the canvas, frame draws a frame, and field reads a canvas field by its name.
 * The tests then assert on menuIndex, scrollOffset, title and the shared state.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** Jobs 2-4: the title menu wraps; 关于 and 帮助 show, page and go back. */
public class TitleMenuTest extends MidletHarness {

    @Test
    public void menuWrapsBothWays() {
        toTitleEntry(0);
        frame();
        assertNotNull("png/logo.png", field(canvas, "titleLogo"));
        for (int i = 1; i <= 5; i++) {
            press(DOWN);
            // Five DOWN presses from entry 0 give 1, 2, 3, 4 and then 5 % 5 = 0, so the fifth
            // press wraps back to the top.
            assertEquals(i % 5, canvas.menuIndex);
            frame();
        }
        // UP from entry 0 wraps to the last entry, 4.
        press(UP);
        assertEquals(4, canvas.menuIndex);
        // 56 and 50 are the MIDP keypad codes for '8' and '2'; they act as DOWN and UP, so 4 → 0
        // here, and then 0 → 4 → 3.
        press(56);
        assertEquals(0, canvas.menuIndex);
        press(50);
        press(50);
        assertEquals(3, canvas.menuIndex);
    }

    @Test
    public void aboutShowsOnePageAndAnySoftKeyGoesBack() {
        // Each back key is tried on a fresh visit to the about page.
        int[] backKeys = {SELECT, LEFT_SOFT, RIGHT_SOFT};
        for (int i = 0; i < backKeys.length; i++) {
            toTitleEntry(2);
            press(SELECT);
            assertEquals(GameCanvas.STATE_HELP, GameCanvas.state);
            // Seven lines fit on one page, so DOWN leaves the offset at 0.
            assertEquals(7, ((String[]) field(canvas, "lines")).length);
            press(DOWN);
            assertEquals(0, canvas.scrollOffset);
            frame();
            press(backKeys[i]);
            assertEquals(GameCanvas.STATE_MENU, GameCanvas.state);
            assertNull(field(canvas, "lines"));
        }
    }

    @Test
    public void helpPagesElevenLinesAtATime() {
        toTitleEntry(3);
        press(LEFT_SOFT);
        assertEquals(GameCanvas.STATE_HELP, GameCanvas.state);
        String helpTitle = canvas.title;
        // 27 lines in pages of 11 give offsets 0, 11 and 22; UP at 0 and DOWN at 22 leave the
        // offset where it is.
        assertEquals(27, ((String[]) field(canvas, "lines")).length);
        press(UP);
        assertEquals(0, canvas.scrollOffset);
        press(DOWN);
        assertEquals(11, canvas.scrollOffset);
        press(DOWN);
        assertEquals(22, canvas.scrollOffset);
        frame();
        press(DOWN);
        assertEquals(22, canvas.scrollOffset);
        press(UP);
        assertEquals(11, canvas.scrollOffset);
        press(SELECT);
        assertEquals(GameCanvas.STATE_MENU, GameCanvas.state);

        // The about page that follows starts on its own first page, under its own title.
        toTitleEntry(2);
        press(SELECT);
        assertEquals(0, canvas.scrollOffset);
        // Shows that the title set for help does not carry over.
        assertFalse(helpTitle.equals(canvas.title));
        press(RIGHT_SOFT);
    }
}
