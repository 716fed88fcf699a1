import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts GameMIDlet as MicroEmulator starts it, headless in this JVM, and works its screens as the host does. */
abstract class GameHarness {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    GameMIDlet midlet;

    final GameMIDlet start() {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "GameMIDlet", "--propertiesjad", "src/main/MANIFEST.MF"});
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    final Displayable screen() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Presses keys on the shown screen, as the host does. */
    final void press(int... keys) throws Exception {
        for (int key : keys) {
            Method keyPressed = screen().getClass().getMethod("keyPressed", int.class);
            keyPressed.setAccessible(true);
            keyPressed.invoke(screen(), key);
        }
    }

    /** Waits up to five seconds for the screen of the given class. */
    final Displayable await(Class<?> type) throws InterruptedException {
        for (int i = 0; i < 100 && !type.isInstance(screen()); i++) {
            Thread.sleep(50);
        }
        return screen();
    }

    static Object get(Object owner, String name) throws Exception {
        Field field = field(owner, name);
        return field.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner, value);
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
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
