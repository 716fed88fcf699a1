/*
 * Checks the rules behind the jobs one call at a time: each test builds a Pet straight from a
 * saved record through GameHarness.pet, sets private fields by reflection, calls one method such
 * as requestAction, updateStats or updateState, and reads the outcome from fields or the
 * serialized record. In the state string, as these tests read it, the third character counts
 * treatments, the fourth marks the day as done and the last is the disease level.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on: the pet's care and time rules, sprite frames, the sound setting and the clock. */
public class RulesTest extends GameHarness {
    /**
     * Eight real hours are one game day, since game time runs three times as fast as real time.
     */
    static final long GAME_DAY = 8 * HOUR;

    long now;

    @Before
    public void startGame() {
        start();
        now = System.currentTimeMillis();
    }

    /** Asks for an action; returns the one the pet takes next, or -1. */
    private static int ask(Pet pet, int action) throws Exception {
        set(pet, "nextAction", -1);
        set(pet, "subState", 0);
        // Clearing nextAction to -1 and subState to 0 first means the result shows only this
        // request: -1 when ignored, SITTING with subState 2 when refused.
        pet.requestAction(action);
        return (Integer) get(pet, "nextAction");
    }

    private static void assertRefused(Pet pet, int action) throws Exception {
        assertEquals("sits", Pet.SITTING, ask(pet, action));
        assertEquals("and shakes its head", 2, get(pet, "subState"));
    }

    @Test
    public void requestActionRefusesWhatThePetsRulesForbid() throws Exception {
        // Bathing is refused at hunger 40, and at 80 while sick, but allowed at 80 when well.
        Pet pet = pet(12, record("Rex", "00000000000", now, now, 40, 70, 30, 14));
        assertRefused(pet, Pet.BATHING);
        set(pet, "hunger", 80);
        set(pet, "sick", true);
        assertRefused(pet, Pet.BATHING);
        set(pet, "sick", false);
        assertEquals(Pet.BATHING, ask(pet, Pet.BATHING));
        // The doctor is refused with no disease, taken at disease 3, and refused again once the
        // state string counts five treatments.
        assertRefused(pet, Pet.DOCTOR);
        set(pet, "disease", 3);
        assertEquals(Pet.DOCTOR, ask(pet, Pet.DOCTOR));
        set(pet, "stateString", "00500000003");
        assertRefused(pet, Pet.DOCTOR);
        // Energy 30 leaves TV and reading ignored rather than refused; at 60 both are taken.
        assertEquals("too tired for TV", -1, ask(pet, Pet.WATCHING));
        assertEquals("too tired to read", -1, ask(pet, Pet.READING));
        set(pet, "energy", 60);
        assertEquals(Pet.WATCHING, ask(pet, Pet.WATCHING));
        assertEquals(Pet.READING, ask(pet, Pet.READING));
        set(pet, "sleeping", true);
        assertEquals("asleep", -1, ask(pet, Pet.WALKING));
        pet.hour = 23;
        assertEquals("not woken at night", -1, ask(pet, Pet.WAKING));
        pet.hour = 12;
        assertEquals(Pet.WAKING, ask(pet, Pet.WAKING));
    }

    @Test
    public void anAwakePetGoesToSleepWhenNightFalls() throws Exception {
        Pet pet = pet(22, record("Rex", "00000000000", now, now, 60, 70, 60, 14));
        pet.state = Pet.SITTING;
        pet.chooseNextAction();
        pet.updateState();
        assertEquals(Pet.SLEEPING, pet.state);
    }

    @Test
    public void doctorsVisitCountsTheTreatmentAndEasesTheDisease() throws Exception {
        Pet pet = pet(12, record("Rex", "00000000003", now, now, 40, 70, 30, 14));
        pet.updateStats();
        assertEquals(Pet.DOCTOR, ask(pet, Pet.DOCTOR));
        pet.playAnimation();
        for (int i = 0; i < 100 && pet.state == Pet.DOCTOR; i++) {
            pet.updateState();
        }
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(pet.serialize()));
        saved.readUTF();
        saved.readUTF();
        assertEquals("one treatment, disease 2", "00100000002", saved.readUTF());
    }

    @Test
    public void aNewDayWorsensAnUntreatedDiseaseAndEasesATreatedOne() throws Exception {
        // Born a game day before the save at disease 5 with no treatment, the pet's day is marked
        // done and disease rises to 6; it stops at 8, and with two treatments 5 falls to 3.
        Pet pet = pet(12, record("Rex", "00000000005", now - GAME_DAY, now, 60, 70, 30, 14));
        pet.updateStats();
        assertEquals("00010000006", get(pet, "stateString"));
        pet = pet(12, record("Rex", "00000000008", now - GAME_DAY, now, 60, 70, 30, 14));
        pet.updateStats();
        assertEquals("at its cap", "00010000008", get(pet, "stateString"));
        pet = pet(12, record("Rex", "00200000005", now - GAME_DAY, now, 60, 70, 30, 14));
        pet.updateStats();
        assertEquals("two treatments", "00210000003", get(pet, "stateString"));
    }

    @Test
    public void aNewDayAgesThePetOnceAndSicknessComesWithHunger() throws Exception {
        // Born 31 game days before the save, at hunger 80 the pet is 3 months old and its weight
        // goes from 14 to 15; a second call finds the day flag set and changes nothing.
        Pet pet = pet(12, record("Rex", "00000000000", now - 31 * GAME_DAY, now, 80, 70, 30, 14));
        pet.updateStats();
        assertEquals("00010000000", get(pet, "stateString"));
        assertEquals(3, get(pet, "ageMonths"));
        assertEquals("well fed, it gains weight", 15, get(pet, "weight"));
        pet.updateStats();
        assertEquals("once a day", 15, get(pet, "weight"));
        // At hunger 20 the new day brings disease 7 and no weight gain; a record whose day flag is
        // already 1 gains nothing either.
        pet = pet(12, record("Rex", "00000000000", now - GAME_DAY, now, 20, 70, 30, 14));
        pet.updateStats();
        assertEquals("hungry, it falls ill and worsens", "00010000007", get(pet, "stateString"));
        assertEquals(14, get(pet, "weight"));
        pet = pet(12, record("Rex", "00010000000", now - GAME_DAY, now, 80, 70, 30, 14));
        pet.updateStats();
        assertEquals("the day was done before", 14, get(pet, "weight"));
    }

    @Test
    public void updateStatsAppliesTheTimeSinceTheSave() throws Exception {
        // Ten real minutes is thirty game minutes, too short to change energy or move
        // lastSaveTime.
        long saved = now - 10 * 60 * 1000;
        Pet pet = pet(12, record("Rex", "00000000000", saved, saved, 60, 70, 60, 14));
        pet.updateStats();
        assertEquals("under a game hour", 60, get(pet, "energy"));
        assertEquals(saved, get(pet, "lastSaveTime"));
        // One real hour is three game hours: energy 60 drops 15 an hour to 15, hunger 60 rises to
        // 62, mood 70 to 71, and lastSaveTime moves to the present.
        pet = pet(12, record("Rex", "00000000000", now - HOUR, now - HOUR, 60, 70, 60, 14));
        pet.updateStats();
        assertEquals("three game hours", 15, get(pet, "energy"));
        assertEquals(62, get(pet, "hunger"));
        assertEquals(71, get(pet, "mood"));
        assertTrue((Long) get(pet, "lastSaveTime") >= now);
        pet = pet(12, record("Rex", "00000000003", now - HOUR, now - HOUR, 60, 70, 30, 14));
        pet.updateStats();
        assertEquals("worn out", 0, get(pet, "energy"));
        assertEquals(47, get(pet, "hunger"));
        assertEquals(64, get(pet, "mood"));
        // Twelve game hours from noon give energy 0, hunger 48 and mood 46; ending at 23 instead,
        // hunger stays 60.
        pet = pet(12, record("Rex", "00000000000", now - 4 * HOUR, now - 4 * HOUR, 60, 70, 60, 14));
        pet.updateStats();
        assertEquals("twelve game hours", 0, get(pet, "energy"));
        assertEquals("six hungry hours of the night", 48, get(pet, "hunger"));
        assertEquals(46, get(pet, "mood"));
        pet = pet(23, record("Rex", "00000000000", now - 4 * HOUR, now - 4 * HOUR, 60, 70, 60, 14));
        pet.updateStats();
        assertEquals("by day", 60, get(pet, "hunger"));
    }

    @Test
    public void aPetDiesWhenItsHungerFallsToZero() throws Exception {
        Pet pet = pet(12, record("Rex", "00000000000", now, now, 1, 70, 60, 14));
        pet.updateStats();
        MenuCanvas2 room = (MenuCanvas2) get(pet, "host");
        assertFalse(room.finished);
        // Hunger 1 with no time gone leaves the room running; hunger 5 and energy 10 one real hour
        // later finish it.
        pet = pet(12, record("Rex", "00000000000", now - HOUR, now - HOUR, 5, 70, 10, 14));
        pet.updateStats();
        room = (MenuCanvas2) get(pet, "host");
        assertTrue(room.finished);
    }

    @Test
    public void spriteFramesFollowTheImageSize() throws Exception {
        Image atlas = Image.createImage(30, 20);
        AnimatedSprite sprite = new AnimatedSprite(atlas, 10, 10);
        // A 30 by 20 image cut into 10 by 10 frames gives 3 columns and 2 rows, 6 frames; three
        // frames across make each 10 wide.
        assertEquals(6, sprite.frameCount);
        assertEquals(3, new AnimatedSprite(atlas, 3).frameCount);
        assertEquals(10, new AnimatedSprite(atlas, 3).frameWidth);
        // A frame size that does not divide the image, or is 0, is rejected, as is a frame index
        // outside 0 to 5.
        for (int[] size : new int[][] {{7, 10}, {10, 7}, {0, 10}}) {
            try {
                new AnimatedSprite(atlas, size[0], size[1]);
                fail("frames of " + size[0] + "x" + size[1]);
            } catch (IllegalArgumentException expected) {
            }
        }
        for (int frame : new int[] {-1, 6}) {
            try {
                sprite.setFrame(frame);
                fail("frame " + frame);
            } catch (IllegalArgumentException expected) {
            }
        }
        sprite.setFrame(5);
        assertTrue(sprite.isLastFrame());
        sprite.nextFrame();
        assertEquals("wraps", 0, sprite.getCurrentFrame());
        sprite.previousFrame();
        assertEquals("stays at the first", 0, sprite.getCurrentFrame());
        sprite.setFrame(3);
        sprite.previousFrame();
        assertEquals(2, sprite.getCurrentFrame());
    }

    @Test
    public void soundIsOffUntilSwitchedOnAndKeptInTheStore() throws Exception {
        assertFalse(Settings.getSetting());
        Settings.setSetting(true);
        assertTrue(Settings.getSetting());
        RecordStore store = RecordStore.openRecordStore("settings", false);
        // The setting is kept as record 2 of the settings store, starting with the byte 'T' when
        // on.
        assertEquals('T', store.getRecord(2)[0]);
        store.closeRecordStore();
        Settings.setSetting(false);
        assertFalse(Settings.getSetting());
    }

    @Test
    public void clockRollsOverMinutesAndHours() throws Exception {
        Pet pet = pet(23, record("Rex", "00000000000", now, now, 60, 70, 60, 14));
        pet.minute = 58;
        // Each run adds three seconds: 58:57 becomes 59:00 and shows 23:59; from 59:57 the minute
        // and hour roll over to 00:00.
        pet.second = 57;
        ClockTask clock = new ClockTask(pet);
        clock.run();
        assertEquals("23:59", get(clock, "timeText"));
        assertEquals(0, pet.second);
        pet.second = 57;
        clock.run();
        assertEquals("00:00", get(clock, "timeText"));
        assertEquals(0, pet.hour);
    }
}
