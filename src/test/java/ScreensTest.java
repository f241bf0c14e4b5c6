/*
 * Drives the program's screens straight through their keyPressed, keyRepeated and commandAction
 * methods on the one midlet that MidletHost starts and loads, then checks the fields those
 * handlers change. All tests share that midlet, its static station data and its stored settings,
 * so a test that changes settings puts values back before it ends. setCurrent takes effect on the
 * host's event thread, so each screen change is awaited with MidletHost.waitFor before it is
 * checked. Multi-tap letters are committed only after a timeout, which commit waits out before
 * calling the screen's run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;

/** The program's screens, driven by their keys and commands behind the expiry check. */
public class ScreensTest {

	/**
	 * Key codes the tests pass to the handlers as the arrow keys and fire.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	MHDMidlet midlet;

	@Before
	public void start() throws InterruptedException {
		// Only the first call starts the host and loads the data; every later test gets the same
		// midlet back.
		midlet = MidletHost.midlet();
	}

	@Test
	public void startShowsTheExpiryAlertWithEveryScreenCreated() {
		// The expiry alert is the first screen; the other screens already exist behind it.
		assertTrue(MidletHost.startScreen instanceof ExitAlert);
		ExitAlert alert = (ExitAlert) MidletHost.startScreen;
		assertEquals("Expiration", alert.getTitle());
		assertEquals("Konec", alert.closeCommand.getLabel());
		assertNotNull(midlet.stationData);
		assertNotNull(midlet.settings);
		assertNotNull(midlet.mainScreen);
		assertNotNull(midlet.timetableScreen);
		assertNotNull(midlet.aboutScreen);
		assertNotNull(midlet.textInputScreen);
	}

	@Test
	public void loadReadsStationsLinesAndSegments() {
		LoadingScreen data = midlet.stationData;
		assertTrue(data.loaded);
		assertEquals(12, LoadingScreen.stationCount);
		assertEquals("bila hora", data.getStationName(0));
		assertEquals("zahrady", data.getStationName(11));
		assertTrue(data.getStation(2).hasTransfer);
		assertEquals("HN", data.getStation(2).label.toString());
		assertEquals('z', data.getStation(4).zone);
		assertEquals(3, LoadingScreen.linkCount);
		assertEquals("1", data.getSegmentLinkName((short) 1));
		assertEquals("3", data.getSegmentLinkName((short) 4));
		LinkEntry line = data.getSegment(0);
		assertEquals("/l1A", line.baseName);
		assertEquals(0, line.load());
		assertEquals(7, line.recordCount);
		assertEquals(11, line.records[6].stationCode);
		assertEquals(21, line.durationBetween((byte) 0, (byte) 6));

		LinkEntry missing = new LinkEntry();
		missing.baseName = "/l9A";
		assertEquals(-1, missing.load());

		// a name of 47 characters, read from a stream that gives at most 3 bytes a read
		String name = "zastavka s dlouhym jmenem u nadrazi a nemocnice";
		// Layout: a length byte, the 47 name bytes, then eight more (56 in all); of those the last
		// three are set to 1, 'N' and 'z', and they read back as label "N" and zone 'z'.
		byte[] bytes = new byte[name.length() + 9];
		bytes[0] = (byte) name.length();
		for (int i = 0; i < name.length(); i++)
			bytes[1 + i] = (byte) name.charAt(i);
		bytes[bytes.length - 3] = 1;
		bytes[bytes.length - 2] = 'N';
		bytes[bytes.length - 1] = 'z';
		Stop stop = new Stop();
		// Each read yields at most 3 bytes, so the name arrives in 16 pieces, and the assertions
		// show that load keeps reading until it has the whole name.
		assertEquals(0, stop.load(new FilterInputStream(new ByteArrayInputStream(bytes)) {
			public int read(byte[] b, int off, int len) throws java.io.IOException {
				return super.read(b, off, Math.min(len, 3));
			}
		}));
		assertEquals(name, stop.name.toString());
		assertEquals("N", stop.label.toString());
		assertEquals('z', stop.zone);
	}

	@Test
	public void mainScreenKeysEditTheTrip() throws InterruptedException {
		MainScreen main = midlet.mainScreen;
		MidletHost.show(main);
		main.selectedField = 0;
		main.fromStation.setValue((short) 0);
		main.toStation.setValue((short) 9);
		// The star key swaps the two stations: 0 and 9 become 9 and 0.
		main.keyPressed(Canvas.KEY_STAR);
		assertEquals(9, main.fromStation.getValue());
		assertEquals(0, main.toStation.getValue());

		main.keyPressed(DOWN);
		main.keyPressed(DOWN);
		assertEquals(2, main.selectedField);
		main.hour = 23;
		// Hour 23 plus one wraps to 0, and any manual change turns off the current time; LEFT
		// wraps 0 back to 23.
		main.keyPressed(RIGHT);
		assertEquals(0, main.hour);
		assertFalse(main.useCurrentTime);
		main.keyPressed(LEFT);
		assertEquals(23, main.hour);
		// A held key steps the hour further than a press does: from 23 it lands on 4, five steps
		// on.
		main.keyRepeated(RIGHT);
		assertEquals(4, main.hour);

		main.keyPressed(DOWN);
		main.minute = 0;
		main.keyPressed(LEFT);
		assertEquals(59, main.minute);
		main.keyPressed(RIGHT);
		assertEquals(0, main.minute);

		main.keyPressed(DOWN);
		assertEquals(4, main.selectedField);
		// The day runs over Calendar's 1 to 7 and wraps both ways.
		main.dayOfWeek = 7;
		main.keyPressed(RIGHT);
		assertEquals(1, main.dayOfWeek);
		main.keyPressed(LEFT);
		assertEquals(7, main.dayOfWeek);
		// Field selection wraps over five fields: DOWN from 4 gives 0, UP from 0 gives 4.
		main.keyPressed(DOWN);
		assertEquals(0, main.selectedField);
		main.keyPressed(UP);
		assertEquals(4, main.selectedField);
	}

	@Test
	public void stationSearchFiltersByMultiTapAndHandsBackTheIndex() throws InterruptedException {
		MainScreen main = midlet.mainScreen;
		StationSearchCanvas search = midlet.textInputScreen;
		MidletHost.show(main);
		main.selectedField = 0;
		// -1 means no station chosen; FIRE on field 0 opens the search screen with an empty query.
		main.fromStation.setValue((short) -1);
		main.keyPressed(FIRE);
		assertTrue(MidletHost.waitFor(search));
		assertEquals("", search.query.toString());

		// Two presses of '6' give its second letter, "n"; stations 6 and 7 are the first and last
		// whose names match.
		search.keyPressed('6');
		search.keyPressed('6');
		commit(search);
		assertEquals("n", search.query.toString());
		assertEquals(6, search.firstVisibleIndex);
		assertEquals(7, search.lastIndex);

		search.keyPressed('3');
		search.keyPressed('3');
		commit(search);
		// After "ne" only one station matches, and the query shows its full name.
		assertEquals("nemocnice", search.query.toString());
		search.commandAction(search.okCommand, search);
		assertTrue(MidletHost.waitFor(main));
		// OK writes the chosen index 7 into the holder that fromStation reads.
		assertEquals(7, main.fromStation.getValue());

		main.keyPressed(FIRE);
		assertTrue(MidletHost.waitFor(search));
		assertEquals("nemocnice", search.query.toString());
		search.commandAction(search.backCommand, search);
		assertTrue(MidletHost.waitFor(main));
		// The query is kept for the next opening, but Back leaves the station at -1.
		assertEquals(-1, main.fromStation.getValue());

		// "nemocnicex" matches no station, so OK chooses none
		main.fromStation.setValue((short) 7);
		main.keyPressed(FIRE);
		assertTrue(MidletHost.waitFor(search));
		search.keyPressed('9');
		search.keyPressed('9');
		commit(search);
		search.commandAction(search.okCommand, search);
		assertTrue(MidletHost.waitFor(main));
		assertEquals(-1, main.fromStation.getValue());

		// DOWN stops at the last station
		StationSearchCanvas fresh = new StationSearchCanvas(midlet, midlet.stationData);
		// A fresh canvas with no query lists all twelve stations; fourteen DOWN presses stop at
		// the last, index 11.
		fresh.resultHolder = new ShortHolder((short) -1);
		for (int i = 0; i < 14; i++)
			fresh.keyPressed(DOWN);
		fresh.commandAction(fresh.okCommand, fresh);
		assertEquals(11, fresh.resultHolder.getValue());
	}

	/** The pending multi-tap character is committed once the key timeout has passed. */
	static void commit(Runnable screen) throws InterruptedException {
		// 600 ms lies past the multi-tap timeout, so run commits the pending letter instead of
		// waiting for another press.
		Thread.sleep(600);
		screen.run();
	}

	@Test
	public void timetableShowsTheStopsAndDeparturesOfALine() throws InterruptedException {
		TimetableCanvas timetable = midlet.timetableScreen;
		MidletHost.show(timetable);
		timetable.keyPressed('1');
		commit(timetable);
		assertEquals("1", timetable.input.toString());
		// holding a key that is no digit adds nothing
		timetable.keyRepeated(Canvas.KEY_STAR);
		assertEquals("1", timetable.input.toString());
		// FIRE takes the entered line number and moves on to its stops.
		timetable.keyPressed(FIRE);

		for (int i = 0; i < 5; i++)
			timetable.keyPressed(DOWN);
		// Five DOWN presses select stop 5, skola, while anchorIndex stays on the first stop until
		// FIRE sets it.
		assertEquals(5, timetable.selectedIndex);
		assertEquals(0, timetable.anchorIndex);
		timetable.keyPressed(FIRE);
		assertEquals(5, timetable.anchorIndex);
		timetable.keyPressed(FIRE);

		// RIGHT steps through the day types; the loop reaches the weekday from whichever type the
		// screen opened with.
		while (timetable.dayType != 0)
			timetable.keyPressed(RIGHT);
		// skola is 17 minutes from the first stop, which runs every 15 minutes at 9 and every 10 at 8
		assertEquals("7 17 32 47", minutes(timetable, 9));
		assertEquals("7 17 27 37", minutes(timetable, 7));
		assertTrue((timetable.timeTable[7 * 8 + 7] & 0x40) != 0);
		timetable.keyPressed(RIGHT);
		assertEquals(1, timetable.dayType);
		// Segment 0 has three day blocks, so Saturday has its own times, every 20 minutes at 9.
		assertEquals(3, LoadingScreen.segments[0].dayCount);
		assertEquals("17 37 57", minutes(timetable, 9));

		timetable.commandAction(timetable.backCommand, timetable);
		timetable.commandAction(timetable.backCommand, timetable);
		// the other direction starts at zahrady, which line 1 leaves 5 minutes after its first stop
		timetable.keyPressed(DOWN);
		timetable.keyPressed(FIRE);
		assertEquals(0, timetable.selectedIndex);
		timetable.keyPressed(FIRE);
		while (timetable.dayType != 0)
			timetable.keyPressed(RIGHT);
		assertEquals("5 20 35 50", minutes(timetable, 9));

		timetable.commandAction(timetable.backCommand, timetable);
		timetable.commandAction(timetable.backCommand, timetable);
		// The pause lets any pending screen change land before it checks that the timetable is
		// still current.
		Thread.sleep(200);
		assertTrue(midlet.display.getCurrent() == timetable);
		timetable.commandAction(timetable.backCommand, timetable);
		// The third Back leaves the timetable for the main screen.
		assertTrue(MidletHost.waitFor(midlet.mainScreen));
	}

	/** The minutes that the timetable draws for an hour, as its paint reads them. */
	static String minutes(TimetableCanvas timetable, int hour) {
		String text = "";
		// Starting from -1 makes nextSetBit begin at the hour's first minute; it returns -1 once
		// no later minute is set.
		short minute = -1;
		while ((minute = LoadingScreen.segments[0].nextSetBit(timetable.timeTable, (short) hour, minute)) > -1)
			text += (text.length() > 0 ? " " : "") + minute;
		return text;
	}

	@Test
	public void settingsAreSavedReadBackAndBackRestoresTheFields() throws InterruptedException {
		SettingsForm settings = midlet.settings;
		MidletHost.show(settings);
		// at 23 local time a correction of one hour gives 0, not 24
		TimeZone zone = TimeZone.getDefault();
		// The offset makes local time 23: at UTC 10 it is (47 - 10) % 24 = 13, and 10 + 13 = 23;
		// at UTC 23 it is 0.
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+" + (47 - utcHour) % 24 + ":00"));
		try {
			MidletHost.saveSettings("4", "1", "150", "90");
			assertTrue(MidletHost.waitFor(midlet.mainScreen));
			assertEquals(0, midlet.mainScreen.currentHour);
		} finally {
			// The default zone is restored even when an assertion fails, so later tests keep the
			// real clock.
			TimeZone.setDefault(zone);
		}
		assertEquals(4, settings.timeToChange);
		assertEquals(1, settings.hourCorrection);

		// an empty field is not saved, and the form stays
		MidletHost.show(settings);
		// An empty change time is not saved: the form stays current and timeToChange stays 4.
		MidletHost.saveSettings("", "1", "150", "90");
		Thread.sleep(200);
		assertFalse(midlet.display.getCurrent() == midlet.mainScreen);
		assertEquals(4, settings.timeToChange);

		// A new form reads back what the first one stored in the host's memory record store.
		SettingsForm next = new SettingsForm(midlet, midlet.stationData);
		assertEquals(4, next.timeToChange);
		assertEquals(1, next.hourCorrection);
		assertEquals(150, next.heapSize);
		assertEquals(90, next.searchTime);
		assertEquals("150", next.heapSizeField.getString());

		settings.timeToChangeField.setString("9");
		settings.hourCorrectionField.setString("5");
		// Back throws away unsaved edits and puts the saved 4 and 1 into the fields.
		settings.commandAction(settings.backCommand, settings);
		assertEquals("4", settings.timeToChangeField.getString());
		assertEquals("1", settings.hourCorrectionField.getString());
		// Leaves zero change time and no hour correction for the tests that follow.
		MidletHost.saveSettings("0", "0", "200", "60");
	}

	@Test
	public void stationsAreKeptForTheNextStart() {
		SettingsForm settings = midlet.settings;
		settings.fromStation = -1;
		settings.toStation = 10;
		// A stored -1 must come back as no station; the new MainScreen reads both stations from
		// the new settings.
		settings.savePersistentData();
		try {
			midlet.settings = new SettingsForm(midlet, midlet.stationData);
			MainScreen next = new MainScreen(midlet, midlet.stationData);
			assertEquals(-1, next.fromStation.getValue());
			assertEquals(10, next.toStation.getValue());
		} finally {
			// The original settings object is put back even if an assertion fails.
			midlet.settings = settings;
		}
	}

	@Test
	public void aboutFormOpensFromTheMainScreenAndGoesBack() throws InterruptedException {
		MainScreen main = midlet.mainScreen;
		MidletHost.show(main);
		main.commandAction(main.aboutCommand, main);
		assertTrue(MidletHost.waitFor(midlet.aboutScreen));
		// The about text is the form's first item.
		assertTrue(((StringItem) midlet.aboutScreen.get(0)).getText().startsWith("Programming"));
		midlet.aboutScreen.commandAction(midlet.aboutScreen.backCommand, midlet.aboutScreen);
		assertTrue(MidletHost.waitFor(main));
	}
}
