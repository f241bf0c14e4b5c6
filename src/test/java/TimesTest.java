import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** The rules of the time files that the timetable, the search and the detail rest on. */
public class TimesTest {

	LinkEntry line1, line2;
	/**
	 * 192 bytes hold 24 hours of 8 bytes each.
	 */
	byte[] times = new byte[192];

	@Before
	public void start() throws InterruptedException {
		// The midlet must start before the segments are read.
		MidletHost.midlet();
		line1 = LoadingScreen.segments[0];
		line2 = LoadingScreen.segments[2];
	}

	@Test
	public void nextTimeFollowsIntervalHoursAndEndsWithTheDay() {
		assertEquals(0, line1.loadTimes((byte) 0, (byte) 0, times));
		// A departure at exactly the search time counts.
		assertEquals(9 * 60, line1.findNextTime((short) (9 * 60), times, (byte) 0));
		// 7 is an interval hour every 10 minutes from minute 0: past minute 39 the interval counts
		assertEquals(7 * 60 + 50, line1.findNextTime((short) (7 * 60 + 41), times, (byte) 0));
		assertEquals(8 * 60, line1.findNextTime((short) (7 * 60 + 57), times, (byte) 0));
		assertEquals(22 * 60 + 30, line1.findNextTime((short) (22 * 60 + 20), times, (byte) 5));
		// Past the day's last departure at 22:30 the result is -1; the search does not go on into
		// the next day.
		assertEquals(-1, line1.findNextTime((short) (22 * 60 + 31), times, (byte) 0));

		// hour 8 lists no minutes, only the interval of 10 from minute 0: it is counted from 8:00,
		// not from the 55 minutes of the hour the search began in
		byte[] intervalOnly = new byte[192];
		// Each hour takes 8 bytes, so hour 8 starts at byte 64; only its last two bytes are set,
		// so the hour lists no minutes.
		intervalOnly[8 * 8 + 6] = (byte) 0xAA;
		intervalOnly[8 * 8 + 7] = (byte) 0xC0;
		assertEquals(8 * 60 + 10, line1.findNextTime((short) (7 * 60 + 55), intervalOnly, (byte) 0));
	}

	@Test
	public void stopsPastTheFifthAreReadFromTheNextFile() {
		// skola, stop 5, is 17 minutes from the first stop
		assertEquals(0, line1.loadTimes((byte) 5, (byte) 0, times));
		assertEquals(9 * 60 + 17, line1.findNextTime((short) (9 * 60 + 8), times, (byte) 0));
	}

	@Test
	public void aLineWithTwoDayBlocksServesSaturdayAndSundayAlike() {
		byte[] saturday = new byte[192];
		assertEquals(0, line2.loadTimes((byte) 1, (byte) 1, saturday));
		assertEquals(2, line2.dayCount);
		assertEquals(0, line2.loadTimes((byte) 1, (byte) 2, times));
		assertArrayEquals(saturday, times);
		assertEquals(6 * 60 + 14, line2.findNextTime((short) 0, times, (byte) 0));
	}
}
