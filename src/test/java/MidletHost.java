import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Starts MHDMidlet once per test JVM in MicroEmulator's Headless host. The expiry check shows its
 * alert; the tests begin behind it by loading the data and showing screens as startApp would.
 */
public class MidletHost {

	public static Displayable startScreen;

	public static synchronized MHDMidlet midlet() throws InterruptedException {
		if (MHDMidlet.currentMidlet == null) {
			Thread host = new Thread() {
				public void run() {
					Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
							"--logCallLocation", "false", "MHDMidlet" });
				}
			};
			host.setDaemon(true);
			host.start();
			long end = System.currentTimeMillis() + 30000;
			while ((MHDMidlet.currentMidlet == null || MHDMidlet.currentMidlet.display == null
					|| MHDMidlet.currentMidlet.display.getCurrent() == null) && System.currentTimeMillis() < end)
				Thread.sleep(20);
			startScreen = MHDMidlet.currentMidlet.display.getCurrent();
			MHDMidlet.currentMidlet.stationData.load();
		}
		return MHDMidlet.currentMidlet;
	}

	/** Shows a screen as startApp would and waits until it is current. */
	public static void show(Displayable screen) throws InterruptedException {
		MHDMidlet.currentMidlet.display.setCurrent(screen);
		waitFor(screen);
	}

	/** True once the screen is current; setCurrent takes effect on the host's event thread. */
	public static boolean waitFor(Displayable screen) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (MHDMidlet.currentMidlet.display.getCurrent() != screen && System.currentTimeMillis() < end)
			Thread.sleep(10);
		return MHDMidlet.currentMidlet.display.getCurrent() == screen;
	}

	/** Saves the settings through the form's fields and its "Uloz" command. */
	public static void saveSettings(String change, String hourCorrection, String heap, String searchTime) {
		SettingsForm settings = MHDMidlet.currentMidlet.settings;
		settings.timeToChangeField.setString(change);
		settings.hourCorrectionField.setString(hourCorrection);
		settings.heapSizeField.setString(heap);
		settings.searchTimeField.setString(searchTime);
		settings.commandAction(settings.saveCommand, settings);
	}
}
