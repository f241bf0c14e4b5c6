/*
 * Runs full connection searches through the main screen's search command on the sample data and
 * checks the rides each journey holds, the order of the results and the list, detail and scrolling
 * code drawn from them. Every test first saves 3 minutes to change, no hour correction, a heap of
 * 200 and 60 search minutes, so changes made by an earlier test do not carry over. search fills
 * the trip fields and fires the command, then waits for the itinerary canvas, which
 * PathFinderCanvas shows only after its thread has searched.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Connection searches started with "Hledej" on the main screen, on the shipped sample data. */
public class SearchTest {

	/**
	 * Station indices in the sample data.
	 */
	static final short BILA_HORA = 0, NAMESTI = 6, SKOLA = 9, STADION = 10;

	MHDMidlet midlet;

	@Before
	public void start() throws InterruptedException {
		midlet = MidletHost.midlet();
		MidletHost.saveSettings("3", "0", "200", "60");
	}

	ItineraryCanvas search(short from, short to, int day, int hour, int minute) throws InterruptedException {
		MainScreen main = midlet.mainScreen;
		MidletHost.show(main);
		main.fromStation.setValue(from);
		main.toStation.setValue(to);
		main.dayOfWeek = (byte) day;
		main.hour = (byte) hour;
		main.minute = (byte) minute;
		main.commandAction(main.searchCommand, main);
		ItineraryCanvas list = midlet.resultsScreen.resultsCanvas;
		// Waiting for the list is waiting for the whole search to finish.
		assertTrue(MidletHost.waitFor(list));
		return list;
	}

	static Path result(ItineraryCanvas list, int i) {
		// Row i of resultOrder gives the index into resultPaths; the unbeaten rows come first.
		return list.pathFinder.resultPaths[list.pathFinder.resultOrder[i].pathIndex];
	}

	/** segment, departure, station where it ends, minutes */
	static void assertRide(LinkConnection ride, int segment, int departure, int end, int minutes) {
		assertEquals(segment, ride.sequence);
		assertEquals(departure, ride.timeOffset);
		assertEquals(end, ride.endStation);
		assertEquals(minutes, ride.travelTime);
	}

	@Test
	public void directTripLeavesAndArrivesAsTheTimetableGives() throws InterruptedException {
		ItineraryCanvas list = search(BILA_HORA, SKOLA, Calendar.MONDAY, 9, 0);
		// line 1 leaves bila hora at 9:00, 9:15, 9:30, 9:45 and 10:00 and takes 17 minutes
		assertEquals(5, list.pathFinder.sortedCount);
		assertEquals(5, list.pathFinder.rawResultCount);
		Path first = result(list, 0);
		assertEquals(1, first.connectionCount);
		assertEquals(BILA_HORA, first.startStation);
		assertRide(first.connections[0], 0, 9 * 60, SKOLA, 17);
		assertRide(result(list, 4).connections[0], 0, 10 * 60, SKOLA, 17);
		// Monday becomes day type 0.
		assertEquals(0, list.pathFinder.dayOfWeek);
		list.paint(Image.createImage(176, 208).getGraphics());
		midlet.resultsScreen.paint(Image.createImage(176, 208).getGraphics());

		// after about two hours of scrolling the tick counter wraps; a long name still draws
		list.scrollTick = Short.MAX_VALUE;
		// With lastScrollTime 0 the run advances the tick past Short.MAX_VALUE.
		list.lastScrollTime = 0;
		list.run();
		list.drawClippedText(Image.createImage(176, 208).getGraphics(), LONG_NAME, 3, 20, 40, list.normalFont,
				Graphics.LEFT, Graphics.TOP, true);
	}

	static final String LONG_NAME = "nemocnice u hlavni nadrazi";

	@Test
	public void tripWithAChangeKeepsTheTimeToChange() throws InterruptedException {
		// line 1 reaches namesti at 9:25; line 2 leaves there at 9:29 and reaches stadion at 9:40
		Path path = result(search(BILA_HORA, STADION, Calendar.MONDAY, 9, 15), 0);
		assertEquals(2, path.connectionCount);
		assertRide(path.connections[0], 0, 9 * 60 + 15, NAMESTI, 10);
		assertRide(path.connections[1], 2, 9 * 60 + 29, STADION, 11);

		// with 5 minutes to change, 9:29 is missed: change at hlavni nadrazi (9:21) to line 3 at 9:35
		MidletHost.saveSettings("5", "0", "200", "60");
		path = result(search(BILA_HORA, STADION, Calendar.MONDAY, 9, 15), 0);
		assertRide(path.connections[0], 0, 9 * 60 + 15, 2, 6);
		assertRide(path.connections[1], 4, 9 * 60 + 35, STADION, 9);
	}

	@Test
	public void nothingFoundAfterTheLastDeparture() throws InterruptedException {
		// The horizon ends at 0:30, before any departure.
		ItineraryCanvas list = search(BILA_HORA, SKOLA, Calendar.MONDAY, 23, 30);
		assertEquals(0, list.pathFinder.sortedCount);
		assertEquals(0, list.pathFinder.rawResultCount);
		list.paint(Image.createImage(176, 208).getGraphics());
		// Detail has no route to show
		list.commandAction(list.detailCommand, list);
		Thread.sleep(200);
		// After a pause the list is still current, since no screen was opened.
		assertTrue(midlet.display.getCurrent() == list);
		list.commandAction(list.backCommand, list);
		assertTrue(MidletHost.waitFor(midlet.mainScreen));
	}

	@Test
	public void defaultListLeavesOutBeatenJourneysThatAllListsInRed() throws InterruptedException {
		ItineraryCanvas list = search(BILA_HORA, STADION, Calendar.MONDAY, 9, 0);
		PathFinderCanvas finder = list.pathFinder;
		// 9:00 reaches stadion at 9:40 as 9:15 does; 9:30 arrives at 10:00
		assertEquals(2, finder.sortedCount);
		assertEquals(3, finder.rawResultCount);
		assertEquals(9 * 60 + 15, result(list, 0).connections[0].timeOffset);
		assertEquals(9 * 60 + 30, result(list, 1).connections[0].timeOffset);
		assertEquals(9 * 60, result(list, 2).connections[0].timeOffset);
		assertEquals(1, finder.resultOrder[1].status);
		assertEquals(0, finder.resultOrder[2].status);

		list.keyPressed(ScreensTest.DOWN);
		list.keyPressed(ScreensTest.DOWN);
		// The default list has two rows, so two DOWN presses wrap back to row 0; the list with all
		// three rows reaches row 2, and switching back selects row 0 again.
		assertEquals(0, list.selectedIndex);
		list.commandAction(list.allCommand, list);
		list.keyPressed(ScreensTest.DOWN);
		list.keyPressed(ScreensTest.DOWN);
		assertEquals(2, list.selectedIndex);
		list.commandAction(list.allCommand, list);
		assertEquals(0, list.selectedIndex);
	}

	@Test
	public void detailShowsEveryStopWithTheListsTimes() throws InterruptedException {
		ItineraryCanvas list = search(BILA_HORA, STADION, Calendar.MONDAY, 9, 15);
		list.commandAction(list.detailCommand, list);
		ItineraryScreen detail = list.itineraryViewer;
		assertTrue(MidletHost.waitFor(detail));
		String stops = "";
		for (int i = 0; i < detail.entryCount; i++) {
			StationTime entry = detail.entries[i];
			// A bracketed line name marks each stop where a ride is boarded.
			stops += (entry.lineIndex != -1 ? "[" + midlet.stationData.getSegmentLinkName(entry.lineIndex) + "] " : "")
					+ midlet.stationData.getStationName(entry.stationIndex) + " " + entry.time / 60 + ":" + entry.time % 60 + ", ";
		}
		assertEquals("[1] bila hora 9:15, divadlo 9:18, hlavni nadrazi 9:21, namesti 9:25, "
				+ "[2] namesti 9:29, most 9:32, nemocnice 9:36, stadion 9:40, ", stops);
		detail.paint(Image.createImage(176, 208).getGraphics());
		// The offset at its maximum checks that scrolling survives the wrap.
		detail.scrollOffset = Short.MAX_VALUE;
		detail.lastScrollTime = 0;
		detail.run();
		detail.drawScrollingText(Image.createImage(176, 208).getGraphics(), LONG_NAME, 7, 20, 40, detail.plainFont,
				Graphics.LEFT, Graphics.TOP, true);
		detail.commandAction(detail.backCommand, detail);
		assertTrue(MidletHost.waitFor(list));
	}

	@Test
	public void pastMidnightTheNextDaysTimetableApplies() throws InterruptedException {
		// 500 search minutes reach past midnight: 23:30 is 1410, plus 500 gives 1910, beyond 1440
		// + 420 = 1860.
		MidletHost.saveSettings("3", "0", "200", "500");
		// Saturday 23:30: the next departure is Sunday's first at 7:00, not the weekday's 5:00
		ItineraryCanvas list = search(BILA_HORA, SKOLA, Calendar.SATURDAY, 23, 30);
		assertEquals(1, list.pathFinder.dayOfWeek);
		assertEquals(2, list.pathFinder.nextDayOfWeek);
		// Sunday's 7:00 appears as 1860, in minutes after Saturday's midnight.
		assertRide(result(list, 0).connections[0], 0, 1440 + 7 * 60, SKOLA, 17);
	}
}
