import static org.junit.Assert.*;

import org.junit.Test;

/** One test a job of the game, each through GameMIDlet as MicroEmulator starts it. */
public class JobsTest extends GameHarness {

    @Test
    public void splashEndsOnTheMainMenu() throws Exception {
        start();
        assertTrue(await(SplashCanvas.class) instanceof SplashCanvas);
        press(SELECT);
        assertEquals(Boolean.TRUE, get(screen(), "done"));
        press(SELECT);
        MenuCanvas menu = (MenuCanvas) await(MenuCanvas.class);
        assertEquals(2, get(menu, "screen"));
    }
}
