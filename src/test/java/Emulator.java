/*
 * Setup runs at most once per JVM. It is synchronized, and every test class calls it from its
 * BeforeClass, so a second device is never built.
 */
import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: sets up MicroEmulator's default device with no window, as its headless launcher
 * does, so that lcdui Image, Graphics and Font work in a test. Call {@link #setUp()} first.
 */
public final class Emulator {
	private static boolean ready;

	public static synchronized void setUp() {
		if (ready) {
			return;
		}
		// The context hands the device a windowless display component plus J2SE input, display and
		// fonts. Resource lookups go to the test classpath.
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent component = new NoUiDisplayComponent();
			private final InputMethod input = new J2SEInputMethod();
			private final DeviceDisplay display = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return component;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return display;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				return Emulator.class.getResourceAsStream(name);
			}

			// Platform requests such as opening a URL are always refused.
			public boolean platformRequest(String url) {
				return false;
			}
		};
		try {
			DeviceFactory.setDevice(DeviceImpl.create(context, Emulator.class.getClassLoader(),
					DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
		} catch (Exception e) {
			// Wrapping the failure as an unchecked exception makes the calling BeforeClass fail,
			// so the whole test class fails.
			throw new IllegalStateException("no emulator device: " + e);
		}
		// Set only after the device was created, so a failed attempt is tried again on the next
		// call.
		ready = true;
	}
}
