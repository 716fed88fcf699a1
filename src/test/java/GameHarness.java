import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.TimeZone;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts GameMIDlet as MicroEmulator starts it, headless in this JVM, and works its screens as the host does. */
abstract class GameHarness {
    /**
     * Key codes handed to keyPressed; the game keys are negative, so they never clash with
     * character keys such as '2'.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final long HOUR = 60 * 60 * 1000L;

    GameMIDlet midlet;

    final GameMIDlet start() {
        // Record stores are kept in memory, not on disk; the MIDlet's properties are read from the
        // manifest.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "GameMIDlet", "--propertiesjad", "src/main/MANIFEST.MF"});
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    /** Starts the MIDlet and skips both parts of the splash. */
    final MenuCanvas startOnMenu() throws Exception {
        start();
        await(SplashCanvas.class);
        press(SELECT, SELECT);
        return (MenuCanvas) await(MenuCanvas.class);
    }

    /** Sets the default time zone so that the local hour is the given one. */
    static void atHour(int hour) {
        // The UTC hour comes from the epoch millis. At 10 UTC, atHour(13) sets GMT+3 and atHour(2)
        // sets GMT-8.
        int utc = (int) (System.currentTimeMillis() / HOUR % 24);
        TimeZone.setDefault(TimeZone.getTimeZone("GMT" + (hour - utc < 0 ? "-" : "+") + Math.abs(hour - utc)));
    }

    final Displayable screen() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Presses keys on the shown screen, as the host does. */
    final void press(int... keys) throws Exception {
        for (int key : keys) {
            // This is looked up again for each key, because a key can change the shown screen and
            // the next key must go to the new one.
            Method keyPressed = screen().getClass().getMethod("keyPressed", int.class);
            keyPressed.setAccessible(true);
            keyPressed.invoke(screen(), key);
        }
    }

    /** Waits up to five seconds for the screen of the given class. */
    final Displayable await(Class<?> type) throws InterruptedException {
        // 100 waits of 50 ms make five seconds. On timeout it returns whatever is shown, so the
        // caller's cast fails rather than hangs.
        for (int i = 0; i < 100 && !type.isInstance(screen()); i++) {
            Thread.sleep(50);
        }
        return screen();
    }

    /** Waits up to five seconds for a field to hold the value; returns what it holds. */
    static Object await(Object owner, String name, Object value) throws Exception {
        // The expected value is compared first, so a null field does not throw; value itself must
        // not be null.
        for (int i = 0; i < 100 && !value.equals(get(owner, name)); i++) {
            Thread.sleep(50);
        }
        return get(owner, name);
    }

    /** A pet of the room's own making, its clock at the given hour, its stats from a saved record. */
    final Pet pet(int hour, byte[] record) throws Exception {
        // The record is written before loadRecord reads slot 3 back. The hour is set afterwards,
        // so it overrides the loaded clock.
        save(3, record);
        Pet pet = new Pet(new MenuCanvas2(midlet));
        pet.loadRecord(3);
        pet.hour = hour;
        set(pet, "random", new Random());
        return pet;
    }

    /** A saved game as Pet.serialize writes it. */
    static byte[] record(String name, String state, long born, long saved, int hunger, int mood, int energy, int weight) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(name);
        out.writeUTF("Owner");
        out.writeUTF(state);
        out.writeLong(born);
        out.writeLong(saved);
        out.writeInt(hunger);
        out.writeInt(mood);
        out.writeInt(energy);
        out.writeInt(weight);
        out.writeInt(0);
        out.writeInt(1);
        out.writeInt(0);
        return bytes.toByteArray();
    }

    static void save(int slot, byte[] record) throws Exception {
        RecordStore store = RecordStore.openRecordStore("MP2", true);
        // setRecord only replaces a record that already exists; an id not yet added throws
        // InvalidRecordIDException.
        store.setRecord(slot, record, 0, record.length);
        store.closeRecordStore();
    }

    /** The saved game in a slot, to be read as Pet.loadRecord reads it. */
    static DataInputStream saved(int slot) throws Exception {
        RecordStore store = RecordStore.openRecordStore("MP2", true);
        byte[] record = store.getRecord(slot);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(record));
    }

    static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner, value);
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        // getDeclaredField sees only a class's own fields, so this walks up to find inherited ones
        // and rethrows once Object is passed.
        for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }
}
