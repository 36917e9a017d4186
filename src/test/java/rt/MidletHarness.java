package rt;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs a MIDlet in MicroEmulator's headless device (what org.microemu.app.Headless does), inside the test's JVM and
 * with the system class loader, so a test holds the real MIDlet and Canvas objects and reads their fields.
 * Properties come from the JAD named by system property jad.file (the build writes target/game.jad before the
 * tests); RMS is in memory. One MIDlet at a time.
 */
public final class MidletHarness {

	private static EmulatorContext context;
	private static MemoryRecordStoreManager rms;
	private static MIDlet midlet;
	/** Errors the emulator reported and exceptions that ended a thread (event thread, game thread). */
	private static final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
	/** The URLs the MIDlet asked the host to open (MIDlet.platformRequest). */
	static final List<String> platformRequests = new CopyOnWriteArrayList<String>();

	private MidletHarness() {
	}

	/** Starts the MIDlet with an empty RMS: constructor, startApp, then waits for its first setCurrent. */
	public static MIDlet startMidlet(String className) {
		return startMidlet(className, false);
	}

	/** keepRms: keep the record stores of the previous start, as a relaunch on a phone would. */
	public static synchronized MIDlet startMidlet(String className, boolean keepRms) {
		stop();
		if (!keepRms || rms == null)
			rms = new MemoryRecordStoreManager();
		crashes.clear();
		Common common = new Common(context());
		common.setRecordStoreManager(rms);
		List<String> args = new ArrayList<String>(Arrays.asList("--appclassloader", "system", className));
		String jad = System.getProperty("jad.file", "target/game.jad");
		if (new File(jad).isFile())
			args.addAll(Arrays.asList("--propertiesjad", jad));
		common.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
				J2SEDevice.class);
		common.initMIDlet(true);
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		if (m == null || !m.getClass().getName().equals(className))
			throw new AssertionError(className + " did not start", crashes.isEmpty() ? null : crashes.get(0));
		midlet = m;
		idle();
		return m;
	}

	public static MIDlet midlet() {
		return midlet;
	}

	public static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	public static Canvas currentCanvas() {
		Displayable d = current();
		if (!(d instanceof Canvas))
			throw new AssertionError("current displayable is not a Canvas: " + d);
		return (Canvas) d;
	}

	/** Key press then release, each delivered by the event thread like a real key (codes -1..-7, 35, 42, 48..57). */
	public static void pressKey(int keyCode) {
		press(keyCode);
		release(keyCode);
	}

	public static void press(int keyCode) {
		displayAccess().keyPressed(keyCode);
		idle();
	}

	public static void release(int keyCode) {
		displayAccess().keyReleased(keyCode);
		idle();
	}

	/** Waits until the event thread has handled everything queued so far; rethrows a crash. */
	public static void idle() {
		if (!isRunning())
			return;
		final CountDownLatch done = new CountDownLatch(1);
		try {
			Display.getDisplay(midlet).callSerially(new Runnable() {
				public void run() {
					done.countDown();
				}
			});
		} catch (RuntimeException e) { // destroyed since the check above
			if (isRunning())
				throw e;
			return;
		}
		for (int i = 0; i < 100 && isRunning(); i++) {
			checkNoCrash();
			try {
				if (done.await(50, TimeUnit.MILLISECONDS))
					return;
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		if (isRunning())
			throw new AssertionError("event thread did not answer in 5 s (busy or blocked)");
	}

	/** Lets the MIDlet's own threads run for ms milliseconds. */
	public static void run(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		idle();
	}

	/** Waits up to ms milliseconds for the condition; fails if it never holds. */
	public static void await(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in " + ms + " ms");
			run(10);
		}
	}

	/**
	 * Repaints the current Canvas and returns what it shows, in canvas coordinates (the whole 176x220 device screen
	 * in full-screen mode; otherwise the 176x176 canvas area without the status and soft-key bars). Writes it to png
	 * when png is not null.
	 */
	public static BufferedImage screenshot(File png) throws IOException {
		Canvas c = currentCanvas();
		c.repaint();
		c.serviceRepaints();
		idle();
		BufferedImage img = (BufferedImage) ((J2SEMutableImage) context.getDisplayComponent().getDisplayImage())
				.getImage();
		if (c.getWidth() != img.getWidth() || c.getHeight() != img.getHeight()) {
			Rectangle p = ((J2SEDeviceDisplay) context.getDeviceDisplay()).getDisplayPaintable();
			img = img.getSubimage(p.x, p.y, c.getWidth(), c.getHeight());
		}
		if (png != null) {
			png.getAbsoluteFile().getParentFile().mkdirs();
			ImageIO.write(img, "png", png);
		}
		return img;
	}

	/** False once the MIDlet has been destroyed (stop(), or its own notifyDestroyed()). */
	public static boolean isRunning() {
		return midlet != null && MIDletBridge.getMIDletContext(midlet) != null;
	}

	/** destroyApp(true), as the phone does when the user ends the application. */
	public static synchronized void stop() {
		if (midlet == null)
			return;
		MIDletContext c = MIDletBridge.getMIDletContext(midlet);
		midlet = null;
		if (c != null) {
			try {
				c.getMIDletAccess().destroyApp(true);
			} catch (Exception e) {
				throw new AssertionError("destroyApp failed", e);
			}
		}
	}

	public static void checkNoCrash() {
		if (!crashes.isEmpty())
			throw new AssertionError("the MIDlet crashed", crashes.get(0));
	}

	private static DisplayAccess displayAccess() {
		if (midlet == null)
			throw new IllegalStateException("no MIDlet running");
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** One device for the JVM: the context of org.microemu.app.Headless. */
	private static synchronized EmulatorContext context() {
		if (context != null)
			return context;
		System.setProperty("java.awt.headless", "true");
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				crashes.add(e);
				System.err.println("Exception in thread " + t.getName());
				e.printStackTrace();
			}
		});
		Message.addListener(new org.microemu.app.ui.MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				if (level == ERROR)
					crashes.add(t != null ? t : new Error(title + ": " + text));
			}
		});
		context = new EmulatorContext() {
			private final DisplayComponent displayComponent = new NoUiDisplayComponent();
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return displayComponent;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			public InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				platformRequests.add(String.valueOf(url));
				return false;
			}
		};
		return context;
	}
}
