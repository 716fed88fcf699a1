/*
 * Drives GameMIDlet end to end in the headless emulator that GameHarness starts. Each test reaches
 * a screen by pressing keys as the host would, then reads private fields by reflection. Screens
 * change and the pet acts on other threads, so tests await a screen class or a field value before
 * going on. Saved games sit in the in-memory record store, written with save and read back with
 * saved.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job of the game, each through GameMIDlet as MicroEmulator starts it. */
public class JobsTest extends GameHarness {

    /** Starts a new game from the main menu at the given hour; returns its room. */
    private MenuCanvas2 newGame(int hour) throws Exception {
        // The hour is set before the game starts because the new pet takes its clock from local
        // time: a game started at 23 begins asleep, one at 13 awake.
        atHour(hour);
        startOnMenu();
        press(SELECT);
        return (MenuCanvas2) await(MenuCanvas2.class);
    }

    @Test
    public void splashEndsOnTheMainMenu() throws Exception {
        start();
        assertTrue(await(SplashCanvas.class) instanceof SplashCanvas);
        // The first SELECT only marks the splash done; the second leaves it for the menu, whose
        // main screen is number 2.
        press(SELECT);
        assertEquals(Boolean.TRUE, get(screen(), "done"));
        press(SELECT);
        MenuCanvas menu = (MenuCanvas) await(MenuCanvas.class);
        assertEquals(2, get(menu, "screen"));
    }

    @Test
    public void mainMenuPicksOpensAndQuits() throws Exception {
        MenuCanvas menu = startOnMenu();
        // LEFT from the first item wraps to index 4, and four RIGHTs then step 0, 1, 2, 3, so the
        // menu has five items and wraps both ways.
        press(LEFT);
        assertEquals(4, get(menu, "selectedIndex"));
        press(RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals(3, get(menu, "selectedIndex"));
        press(SELECT);
        assertEquals(6, get(menu, "screen"));
        // RIGHT_SOFT backs out of help to screen 2; pressed on the main menu it quits, so the
        // bridge no longer holds this MIDlet.
        press(RIGHT_SOFT);
        assertEquals(2, get(menu, "screen"));
        press(RIGHT_SOFT);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void newPetLivesOnTodaysClockAndSleepsAtNight() throws Exception {
        MenuCanvas2 room = newGame(13);
        Pet pet = (Pet) get(room, "game");
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.HOUR_OF_DAY), pet.hour);
        assertEquals(now.get(Calendar.MINUTE), pet.minute, 1);
        int second = pet.second;
        // After 2.1 real seconds, second must have grown by at least 6 at three game seconds per
        // real second, unless a minute rollover reset it.
        Thread.sleep(2100);
        assertTrue("three game seconds a second", pet.second >= second + 6 || pet.minute != now.get(Calendar.MINUTE));
        for (int i = 0; i < 100 && pet.state == Pet.SITTING; i++) {
            Thread.sleep(50);
        }
        assertNotEquals("acts on its own", Pet.SITTING, pet.state);
        room = newGame(23);
        pet = (Pet) get(room, "game");
        assertEquals(Pet.SLEEPING, pet.state);
        // SELECT then LEFT_SOFT on the first tab asks for a walk, as in
        // careActsOnTheChosenTabOrRefuses; a sleeping pet must ignore it.
        press(SELECT, LEFT_SOFT);
        Thread.sleep(300);
        assertEquals("asleep, it refuses care", Pet.SLEEPING, pet.state);
    }

    @Test
    public void careActsOnTheChosenTabOrRefuses() throws Exception {
        MenuCanvas2 room = newGame(13);
        Pet pet = (Pet) get(room, "game");
        press(RIGHT, SELECT);
        assertEquals(Boolean.TRUE, get(room, "active"));
        // Digit keys send their characters as key codes, so '2' picks the second entry, the
        // doctor; the healthy pet sits and shakes its head (subState 2), and the room's menu
        // closes.
        press('2');
        assertEquals("a healthy pet refuses the doctor", Pet.SITTING, await(pet, "state", Pet.SITTING));
        assertEquals(2, get(pet, "subState"));
        assertEquals(Boolean.FALSE, get(room, "active"));
        // LEFT returns to the first tab, where LEFT_SOFT asks for a walk and '2' for a ball game;
        // the first entry of the tab below is eating.
        press(LEFT, SELECT, LEFT_SOFT);
        assertEquals(Pet.WALKING, await(pet, "state", Pet.WALKING));
        press(SELECT, '2');
        assertEquals(Pet.PLAYING_BALL, await(pet, "state", Pet.PLAYING_BALL));
        press(DOWN, SELECT, '1');
        assertEquals(Pet.EATING, await(pet, "state", Pet.EATING));
    }

    @Test
    public void statusAndInfoOpenFromTheTabBar() throws Exception {
        MenuCanvas2 room = newGame(13);
        press(DOWN, RIGHT, SELECT, LEFT_SOFT);
        assertEquals(1, get(room, "state"));
        room.pause(); // so that the pet's own thread swaps no image while this one paints
        Thread.sleep(200);
        // Paints the status screen into an off-screen 176 by 208 image and reads one pixel at (27,
        // 169); masking with 0xffffff drops the alpha byte so only the colour is compared.
        Image shown = Image.createImage(176, 208);
        room.paint(shown.getGraphics());
        int[] bar = new int[1];
        shown.getRGB(bar, 0, 1, 27, 169, 1, 1);
        assertEquals("the hunger bar", 0x3B3888, bar[0] & 0xffffff);
        press(RIGHT_SOFT);
        assertEquals(0, get(room, "state"));
        press(SELECT, '2');
        assertEquals(2, get(room, "state"));
        press(RIGHT_SOFT);
        assertEquals(0, get(room, "state"));
    }

    @Test
    public void matchFinderPlaysTheChosenMatch() throws Exception {
        MenuCanvas2 room = newGame(13);
        Pet pet = (Pet) get(room, "game");
        press(DOWN, RIGHT, RIGHT, SELECT, LEFT_SOFT);
        assertEquals(3, get(room, "state"));
        press(RIGHT);
        // Only the cursor's column, cursor modulo 3, is checked: RIGHT moves it to column 2 and
        // two LEFTs back to column 0.
        assertEquals(2, (Integer) get(room, "cursor") % 3);
        press(LEFT, LEFT);
        assertEquals(0, (Integer) get(room, "cursor") % 3);
        press(SELECT);
        assertEquals(0, get(room, "state"));
        assertEquals(Pet.MATCH_FINDER, await(pet, "state", Pet.MATCH_FINDER));
    }

    @Test
    public void leavingANewGameSavesItUnderTheGivenName() throws Exception {
        newGame(13);
        press(RIGHT_SOFT);
        MenuCanvas menu = (MenuCanvas) await(MenuCanvas.class);
        assertEquals(3, get(menu, "screen"));
        assertEquals("Save", get(menu, "currentTitle"));
        press(DOWN, SELECT);
        NameScreen names = (NameScreen) await(NameScreen.class);
        Command ok = (Command) get(names, "okCommand");
        names.commandAction(ok, names);
        assertSame("an empty name is not taken", names, screen());
        names.setString("Rex");
        names.commandAction(ok, names);
        assertSame(menu, await(MenuCanvas.class));
        assertEquals("Game Saved", get(menu, "currentTitle"));
        // DOWN picked the second list entry, which is record 2; its first field is the name, as
        // record lays it out.
        assertEquals("Rex", saved(2).readUTF());
    }

    @Test
    public void loadBringsASavedPetBackAndSavesItToItsSlot() throws Exception {
        MenuCanvas menu = startOnMenu();
        long now = System.currentTimeMillis();
        save(2, record("Bella", "00000000000", now - 2 * HOUR, now - 2 * HOUR, 80, 70, 60, 14));
        press(RIGHT, SELECT);
        assertEquals("Load", get(menu, "currentTitle"));
        // List entries count from 0 and record ids from 1, so entry 1 shows record 2, while entry
        // 0 holds None.
        assertEquals("Bella", MenuCanvas.slotNames[1]);
        press(SELECT);
        assertSame("a None slot does nothing", menu, screen());
        press(DOWN, SELECT);
        MenuCanvas2 room = (MenuCanvas2) await(MenuCanvas2.class);
        Pet pet = (Pet) get(room, "game");
        // At the rate RulesTest shows, 15 energy per game hour, energy 60 runs out within the six
        // game hours.
        assertEquals("six game hours tire it out", 0, await(pet, "energy", 0));
        assertTrue("and sour its mood", (Integer) get(pet, "mood") < 70);
        press(RIGHT_SOFT);
        assertSame(menu, await(MenuCanvas.class));
        assertEquals("Game Saved", get(menu, "currentTitle"));
        DataInputStream saved = saved(2);
        assertEquals("Bella", saved.readUTF());
        // Skips owner, state string and birth time to reach the save time.
        saved.readUTF();
        saved.readUTF();
        saved.readLong();
        assertTrue("saved with the time applied", saved.readLong() > now - HOUR);
    }

    @Test
    public void aStarvedPetDiesAndItsSlotIsCleared() throws Exception {
        atHour(12);
        MenuCanvas menu = startOnMenu();
        long now = System.currentTimeMillis();
        // One real hour old, hunger 5 and energy 10 at noon: the record that ends the game in
        // aPetDiesWhenItsHungerFallsToZero, loaded here from slot 3 with two DOWNs.
        save(3, record("Bella", "00000000000", now - HOUR, now - HOUR, 5, 70, 10, 14));
        press(RIGHT, SELECT, DOWN, DOWN, SELECT);
        assertEquals("Your Pet dead", await(menu, "currentTitle", "Your Pet dead"));
        assertEquals("None", saved(3).readUTF());
    }

    @Test
    public void soundSwitchesTheSplashAndWalkingMusic() throws Exception {
        start();
        await(SplashCanvas.class);
        press(SELECT);
        assertFalse("sound is off at first", played(GameMIDlet.splashPlayer));
        start();
        await(SplashCanvas.class);
        Settings.setSetting(true); // as the menu's Sound item does; the record store lives as long as the MIDlet here
        press(SELECT);
        assertTrue("the splash music plays", played(GameMIDlet.splashPlayer));
        press(SELECT);
        MenuCanvas menu = (MenuCanvas) await(MenuCanvas.class);
        // Two RIGHTs from the first item reach the Sound item, index 2, which turns the setting
        // off; after a paint the item sprite shows frame 5.
        press(RIGHT, RIGHT, SELECT);
        assertFalse(Settings.getSetting());
        Image shown = Image.createImage(176, 208);
        menu.paint(shown.getGraphics());
        assertEquals("the sound-off frame", 5, ((AnimatedSprite) get(menu, "menuItemSprite")).getCurrentFrame());
        walk();
        assertFalse(played(GameMIDlet.bgmPlayer));
        press(RIGHT_SOFT);
        await(MenuCanvas.class);
        // The first RIGHT_SOFT leaves the Save screen for the main menu; two RIGHTs then go from
        // New Game back to Sound.
        press(RIGHT_SOFT, RIGHT, RIGHT, SELECT);
        assertTrue(Settings.getSetting());
        walk();
        assertTrue("the walking music plays", played(GameMIDlet.bgmPlayer));
    }

    /** Started, or closed at its end as MicroEmulator's MIDI player does; waits up to five seconds for it. */
    private static boolean played(Player player) throws InterruptedException {
        for (int i = 0; i < 100 && player.getState() != Player.STARTED && player.getState() != Player.CLOSED; i++) {
            Thread.sleep(50);
        }
        return player.getState() == Player.STARTED || player.getState() == Player.CLOSED;
    }

    /** From the main menu, starts a new game by day and walks the pet. */
    private void walk() throws Exception {
        atHour(13);
        // Expects the cursor on Sound, index 2, where soundSwitchesTheSplashAndWalkingMusic leaves
        // it: two LEFTs reach New Game at 0.
        press(LEFT, LEFT, SELECT);
        Pet pet = (Pet) get(await(MenuCanvas2.class), "game");
        press(SELECT, LEFT_SOFT);
        assertEquals(Pet.WALKING, await(pet, "state", Pet.WALKING));
    }

    @Test
    public void helpScrollsAndGoesBack() throws Exception {
        MenuCanvas menu = startOnMenu();
        press(LEFT, LEFT, SELECT);
        assertEquals(6, get(menu, "screen"));
        // scrollY starts at 0; each DOWN lowers it by one and UP raises it, but never above 0.
        press(UP);
        assertEquals("no scrolling above the top", 0, get(menu, "scrollY"));
        press(DOWN, DOWN);
        assertEquals(-2, get(menu, "scrollY"));
        press(UP);
        assertEquals(-1, get(menu, "scrollY"));
        press(SELECT);
        assertEquals(2, get(menu, "screen"));
        // From the help item three RIGHTs wrap through 4 and 0 to index 1, and RIGHT_SOFT on the
        // screen that opens must return to the main menu.
        press(RIGHT, RIGHT, RIGHT, SELECT, RIGHT_SOFT);
        assertEquals(2, get(menu, "screen"));
    }

    @Test
    public void aboutScrollsTheCreditsAndEndsOnTheMenu() throws Exception {
        MenuCanvas menu = startOnMenu();
        assertEquals("Virtual Pet", midlet.getAppProperty("MIDlet-Name"));
        assertEquals("1.0", midlet.getAppProperty("MIDlet-Version"));
        assertEquals("GameStudio", midlet.getAppProperty("MIDlet-Vendor"));
        press(LEFT, SELECT);
        assertEquals(7, get(menu, "screen"));
        Thread.sleep(200);
        assertTrue("the credits scroll", (Integer) get(menu, "scrollY") < 0);
        set(menu, "scrollY", -320);
        // With scrollY forced to -320 above, the credits run out and the menu must return to its
        // main screen unaided within five seconds.
        assertEquals(2, await(menu, "screen", 2));
    }

    @Test
    public void pausedRoomStandsStillUntilAKeyOrTheHostResumes() throws Exception {
        MenuCanvas2 room = newGame(13);
        Pet pet = (Pet) get(room, "game");
        // Pauses through the bridge as the host does; the 100 ms sleep lets a tick already under
        // way finish before tickCounter is sampled.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        Thread.sleep(100);
        Object ticks = get(pet, "tickCounter");
        Thread.sleep(200);
        assertEquals("paused", ticks, get(pet, "tickCounter"));
        // A key on the room restarts the ticks, as does startApp from the host below.
        press(UP);
        Thread.sleep(200);
        assertNotEquals("a key resumes", ticks, get(pet, "tickCounter"));
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        Thread.sleep(100);
        ticks = get(pet, "tickCounter");
        MIDletBridge.getMIDletAccess(midlet).startApp();
        Thread.sleep(200);
        assertNotEquals("the host resumes", ticks, get(pet, "tickCounter"));
    }
}
