import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Connection search between two stations. MainScreen sets the inputs and shows this canvas with
 * started false; it then runs an earliest-arrival search on its own thread, drawing that it is
 * searching, and hands the found paths to its ItineraryCanvas.
 */
public class PathFinderCanvas extends Canvas implements Runnable {

	public LoadingScreen loadingScreen;
	public MHDMidlet midlet;
	public Display display;
	public ItineraryCanvas resultsCanvas = null;

	public boolean started = false;
	public short startStation;
	public short targetStation;
	/** minutes after midnight */
	public short currentTime;
	/**
	 * Set as Calendar's DAY_OF_WEEK (1 Sunday .. 7 Saturday); the search turns it into the day type
	 * of LinkEntry.loadTimes (0 weekday, 1 Saturday, 2 Sunday), and nextDayOfWeek into the
	 * following day's type, used past midnight.
	 */
	public byte dayOfWeek;
	public byte nextDayOfWeek;
	public short maxSearchMinutes;
	public short heapCapacity;

	/** every journey found, one per departure from the start station */
	public Path resultPaths[] = null;
	/** journeys no other one beats, by departure, then the beaten ones (status 0) */
	public ResultEntry resultOrder[] = null;
	public short rawResultCount;
	public short sortedCount;

	/** open entries: partial paths, the earliest arrival on top */
	public Path heap[] = null;
	public short heapCount;
	public boolean settled[] = null;
	public byte times[] = new byte[192];

	public PathFinderCanvas(LoadingScreen stationData, MHDMidlet pMidlet, Display pDisplay) {
		loadingScreen = stationData;
		midlet = pMidlet;
		display = pDisplay;
		resultsCanvas = new ItineraryCanvas(this, loadingScreen);
	}

	protected void showNotify() {
		if (!started) {
			started = true;
			new Thread(this).start();
		}
	}

	public void paint(Graphics g) {
		g.setColor(0, 0, 255);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.drawImage(LoadingScreen.backgroundImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);

		g.setColor(100, 255, 100);
		resultsCanvas.drawFramedBox(g, "Hledani", 5, 18, getWidth() - 10, resultsCanvas.boldFont.getHeight() + 2, g.getColor(), true);
		g.drawString("hledam spojeni...", 9, 19, Graphics.TOP | Graphics.LEFT);
	}

	public void run() {
		byte calendarDay = dayOfWeek;
		dayOfWeek = toDayType(calendarDay);
		nextDayOfWeek = toDayType((byte) (calendarDay % 7 + 1));

		search();

		resultsCanvas.resetSelection();
		display.setCurrent(resultsCanvas);
	}

	/** The mapping TimetableCanvas.loadTimes makes: 0 weekday, 1 Saturday, 2 Sunday. */
	public static byte toDayType(byte calendarDay) {
		if (calendarDay == Calendar.SATURDAY)
			return 1;
		if (calendarDay == Calendar.SUNDAY)
			return 2;
		return 0;
	}

	/**
	 * Searches once for every ride that leaves the start station within maxSearchMinutes of
	 * currentTime, then orders the journeys found.
	 */
	public void search() {
		Vector found = new Vector();
		heap = new Path[heapCapacity];
		settled = new boolean[LoadingScreen.stationCount];

		for (short s = 0; s < loadingScreen.segmentCount; s++) {
			LinkEntry line = loadingScreen.getSegment(s);
			if (line == null || line.load() != 0)
				continue;
			byte stop = stopIndex(line, startStation);
			if (stop == -1 || stop == line.recordCount - 1)
				continue;
			short departure = nextDeparture(line, stop, currentTime);
			while (departure != -1 && departure <= currentTime + maxSearchMinutes) {
				Path path = searchFrom(s, stop, departure);
				if (path != null) {
					path.endStation = targetStation;
					found.addElement(path);
				}
				departure = nextDeparture(line, stop, (short) (departure + 1));
			}
		}
		heap = null;

		rawResultCount = (short) found.size();
		resultPaths = new Path[rawResultCount];
		found.copyInto(resultPaths);
		orderResults();
		MHDMidlet.debugLog("found " + rawResultCount + " journeys, " + sortedCount + " unbeaten");
	}

	/**
	 * Earliest arrival at the target for a journey that boards the given segment at stop board at
	 * time departure. Each open entry is a ride up to its next stop, so the queue holds the rides
	 * under way rather than every stop ahead. Returns null when the target is not reached.
	 */
	private Path searchFrom(short segment, byte board, short departure) {
		for (short i = 0; i < settled.length; i++)
			settled[i] = false;
		heapCount = 0;
		settled[startStation] = true;
		board(null, segment, board, departure);

		while (heapCount > 0) {
			Path path = pop();
			LinkConnection last = path.connections[path.connectionCount - 1];
			if (!settled[last.endStation]) {
				settled[last.endStation] = true;
				if (last.endStation == targetStation)
					return path;
				changeAt(path, (short) (last.timeOffset + last.travelTime + midlet.settings.timeToChange));
			}

			// ride on to the next stop of the same segment
			LinkEntry line = loadingScreen.getSegment(last.sequence);
			byte stop = stopIndex(line, last.endStation);
			if (stop + 1 < line.recordCount) {
				last.endStation = line.records[stop + 1].stationCode;
				last.travelTime += line.durationBetween(stop, (byte) (stop + 1));
				push(path);
			}
		}
		return null;
	}

	/** Boards, at the station where path ends, every other segment that leaves there by the horizon. */
	private void changeAt(Path path, short ready) {
		LinkConnection last = path.connections[path.connectionCount - 1];
		for (short s = 0; s < loadingScreen.segmentCount; s++) {
			LinkEntry line = loadingScreen.getSegment(s);
			if (s == last.sequence || line == null || line.load() != 0)
				continue;
			byte stop = stopIndex(line, last.endStation);
			if (stop == -1 || stop == line.recordCount - 1)
				continue;
			short departure = nextDeparture(line, stop, ready);
			if (departure != -1 && departure <= currentTime + maxSearchMinutes)
				board(path, s, stop, departure);
		}
	}

	private static byte stopIndex(LinkEntry line, short station) {
		for (byte i = 0; i < line.recordCount; i++)
			if (line.records[i].stationCode == station)
				return i;
		return -1;
	}

	/**
	 * First departure from stop of line at or after time, in minutes after the search day's
	 * midnight; past midnight the next day's times apply. Returns -1 when there is none.
	 */
	private short nextDeparture(LinkEntry line, byte stop, short time) {
		short departure = -1;
		if (time < 1440 && line.loadTimes(stop, dayOfWeek, times) == 0)
			departure = line.findNextTime(time, times, (byte) 0);
		if (departure == -1 && time < 2 * 1440 && line.loadTimes(stop, nextDayOfWeek, times) == 0) {
			departure = line.findNextTime((short) (time < 1440 ? 0 : time - 1440), times, (byte) 0);
			if (departure != -1)
				departure += 1440;
		}
		return departure;
	}

	/** Opens an entry for a ride that follows the rides of prefix, up to the stop after board. */
	private void board(Path prefix, short segment, byte board, short departure) {
		LinkEntry line = loadingScreen.getSegment(segment);
		byte count = (byte) (prefix == null ? 1 : prefix.connectionCount + 1);

		Path path = new Path();
		if (path.initConnections(count, (byte) 0, (byte) 0) != 0)
			return;
		path.connectionCount = count;
		path.startStation = startStation;
		path.dayType = dayOfWeek;
		for (byte i = 0; i < count - 1; i++) {
			path.connections[i].sequence = prefix.connections[i].sequence;
			path.connections[i].timeOffset = prefix.connections[i].timeOffset;
			path.connections[i].endStation = prefix.connections[i].endStation;
			path.connections[i].travelTime = prefix.connections[i].travelTime;
		}
		LinkConnection ride = path.connections[count - 1];
		ride.sequence = segment;
		ride.timeOffset = departure;
		ride.endStation = line.records[board + 1].stationCode;
		ride.travelTime = line.durationBetween(board, (byte) (board + 1));
		push(path);
	}

	private static short arrivalOf(Path path) {
		LinkConnection last = path.connections[path.connectionCount - 1];
		return (short) (last.timeOffset + last.travelTime);
	}

	/** A full heap drops its latest entry for an earlier one, or else the new one. */
	private void push(Path path) {
		short i;
		if (heapCount < heap.length) {
			i = heapCount++;
		} else {
			short latest = (short) (heapCount / 2);
			for (short k = latest; k < heapCount; k++)
				if (arrivalOf(heap[k]) > arrivalOf(heap[latest]))
					latest = k;
			if (heapCount == 0 || arrivalOf(heap[latest]) <= arrivalOf(path)) {
				MHDMidlet.debugLog("heap full, entry dropped");
				return;
			}
			i = latest;
		}
		while (i > 0 && arrivalOf(heap[(i - 1) / 2]) > arrivalOf(path)) {
			heap[i] = heap[(i - 1) / 2];
			i = (short) ((i - 1) / 2);
		}
		heap[i] = path;
	}

	private Path pop() {
		Path top = heap[0];
		Path last = heap[--heapCount];
		heap[heapCount] = null;
		short i = 0;
		while (heapCount > 0) {
			short child = (short) (2 * i + 1);
			if (child >= heapCount)
				break;
			if (child + 1 < heapCount && arrivalOf(heap[child + 1]) < arrivalOf(heap[child]))
				child++;
			if (arrivalOf(heap[child]) >= arrivalOf(last))
				break;
			heap[i] = heap[child];
			i = child;
		}
		if (heapCount > 0)
			heap[i] = last;
		return top;
	}

	/**
	 * Journeys by departure, then arrival. One is beaten when another leaves no earlier and
	 * arrives earlier, or leaves later and arrives no later; the unbeaten come first.
	 */
	private void orderResults() {
		short order[] = new short[rawResultCount];
		for (short i = 0; i < rawResultCount; i++) {
			short k = i;
			while (k > 0 && later(resultPaths[order[k - 1]], resultPaths[i])) {
				order[k] = order[k - 1];
				k--;
			}
			order[k] = i;
		}

		resultOrder = new ResultEntry[rawResultCount];
		short next = 0;
		for (byte pass = 1; pass >= 0; pass--) {
			for (short i = 0; i < rawResultCount; i++) {
				if (beaten(resultPaths[order[i]]) == (pass == 1))
					continue;
				ResultEntry entry = new ResultEntry();
				entry.pathIndex = order[i];
				entry.status = pass;
				resultOrder[next++] = entry;
			}
			if (pass == 1)
				sortedCount = next;
		}
	}

	private static boolean later(Path a, Path b) {
		short departureA = a.connections[0].timeOffset;
		short departureB = b.connections[0].timeOffset;
		return departureA > departureB || (departureA == departureB && arrivalOf(a) > arrivalOf(b));
	}

	private boolean beaten(Path path) {
		short departure = path.connections[0].timeOffset;
		short arrival = arrivalOf(path);
		for (short i = 0; i < rawResultCount; i++) {
			short otherDeparture = resultPaths[i].connections[0].timeOffset;
			short otherArrival = arrivalOf(resultPaths[i]);
			if ((otherDeparture >= departure && otherArrival < arrival)
					|| (otherDeparture > departure && otherArrival <= arrival))
				return true;
		}
		return false;
	}
}
