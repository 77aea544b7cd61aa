/*
 * Checks that, from the menu with its first item selected, pressing up and then fire sets the main
 * class's destroyed field to true.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class ExitTest {
    @Test
    public void exitFromTheMenuEndsTheMidlet() throws Exception {
        Play.menu();
        Play.press(Play.UP);
        Play.press(Play.FIRE);
        assertEquals(Boolean.TRUE, Play.get(com.dalnevia.gts.Main.class, "destroyed"));
    }
}
