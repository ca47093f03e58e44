/*
 * Starts MicroEmulator once per JVM with no window, in-memory record stores and a device class
 * that records vibrations. Before each test it wipes the stores, resets TavlaCanvas's static state
 * and builds a new MIDlet and canvas. Tests then move the game by calling keyPressed, keyReleased
 * and paint themselves on an offscreen 240 by 320 image, and inspect private fields by reflection
 * and saved settings by reading record stores.
 */
package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

import tavla.Tavla;

/**
 * Boots MicroEmulator in this JVM without a window, and gives each test a fresh MIDlet and canvas
 * with empty record stores, started behind the licence check: frames are painted by the test.
 */
public abstract class PhoneTestBase
{

    /**
     * Key codes passed straight to keyPressed and keyReleased; they are negative, as the canvas
     * receives them.
     */
    static final int FIRE = -5, LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static Common emulator;

    /** The MIDlet, counting its exits instead of leaving the test JVM. */
    static class TestTavla extends Tavla
    {
        int exits;

        public void exitApp()
        {
            exits++;
        }
    }

    /** The phone's vibrator, recording each request. */
    public static class TestDevice extends J2SEDevice
    {
        static final java.util.Vector vibrations = new java.util.Vector();

        public boolean vibrate(int duration)
        {
            vibrations.addElement(new Integer(duration));
            return true;
        }
    }

    TestTavla tavla;
    TavlaCanvas canvas;
    final Image screen = Image.createImage(240, 320);

    @BeforeClass
    public static void bootPhone()
    {
        // The emulator is static, so later test classes in the same JVM reuse the first boot.
        if(emulator != null)
            return;
        emulator = new Common(new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public java.io.InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        });
        // Memory record stores make the cast in startMidlet valid and keep saved settings out of
        // the file system; TestDevice.class makes the emulator create TestDevice, so vibrate calls
        // land in the vector.
        emulator.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory"})),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), TestDevice.class);
    }

    @Before
    public void startMidlet() throws Exception
    {
        ((MemoryRecordStoreManager)MIDletBridge.getRecordStoreManager()).deleteStores();
        // TavlaCanvas keeps this state in static fields that outlive each test, so each one is put
        // back before the new canvas is built; a splash start of -1 is what the splash test begins
        // from.
        setStatic(TavlaCanvas.class, "splashStart", new Long(-1L));
        TavlaCanvas.busy = false;
        TavlaCanvas.toggleState = false;
        TavlaCanvas.gameRunning = false;
        TestDevice.vibrations.removeAllElements();
        // Clears the MIDlet context left on this thread by the last test before the new MIDlet is
        // made current.
        MIDletBridge.setThreadMIDletContext(null);
        tavla = new TestTavla();
        MIDletBridge.setCurrentMIDlet(tavla);
        canvas = new TavlaCanvas(tavla);
    }

    @After
    public void stopGame()
    {
        // Stops the game thread and closes any dialog so they don't run into the next test.
        if(canvas.game != null)
            canvas.game.stopThread();
        if(canvas.dialog != null)
            canvas.dialog.close();
    }

    static void setStatic(Class type, String name, Object value) throws Exception
    {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static void setField(Object target, String name, Object value) throws Exception
    {
        // getDeclaredField only sees fields declared on the runtime class itself, not inherited
        // ones; get works the same way.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    static Object get(Object target, String name) throws Exception
    {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static String record(String key) throws Exception
    {
        // The store is opened without creating it, so an unsaved key throws instead of returning a
        // value.
        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(key, false);
        try
        {
            // Each setting is read as one UTF string in record 1.
            return new java.io.DataInputStream(new java.io.ByteArrayInputStream(rs.getRecord(1))).readUTF();
        }
        finally
        {
            rs.closeRecordStore();
        }
    }

    int pixel(int x, int y)
    {
        int rgb[] = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** Paints one frame, as the render loop does. */
    void frame()
    {
        // The counter wraps to 0 after 119, as it does in the render loop.
        TavlaCanvas.frameCounter = (TavlaCanvas.frameCounter + 1) % 120;
        canvas.paint(screen.getGraphics());
    }

    /** Presses and releases a key, then paints the frame that reads it. */
    void press(int keyCode)
    {
        // The key is released before painting, so the frame sees the whole press.
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        frame();
    }

    /** Leaves the splash and lands on the main menu. */
    void toMainMenu() throws Exception
    {
        // A splash start of 0 instead of -1 lets this single frame leave the splash at once.
        setStatic(TavlaCanvas.class, "splashStart", new Long(0L));
        TavlaCanvas.screenState = 3;
        frame();
    }

    /** Moves the menu selection to the entry with that index and presses FIRE. */
    void choose(int index)
    {
        // Each DOWN paints a frame; an index the selection never reaches keeps this loop running
        // for ever.
        while(TavlaCanvas.selection != index)
            press(DOWN);
        press(FIRE);
    }

    static void waitFor(String what, Condition condition) throws Exception
    {
        // Polls every 20 ms for up to 20 seconds, then fails with the name given.
        long end = System.currentTimeMillis() + 20000L;
        while(!condition.holds())
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20L);
        }
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }
}
