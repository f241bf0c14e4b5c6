/*
 * Runs a three-screen lookup driven by screenState: typing a line name with multi-tap digit keys
 * and picking a direction (0), choosing a stop from that direction's record list (1), and showing
 * that stop's departures hour by hour for one day type (2). paint clears the screen, draws the
 * screen for the current state and queues run through callSerially. run advances the multi-tap,
 * cursor, marquee and colon timers and calls repaint, so paint and run keep each other going as a
 * frame loop. Key events go through keyPressed and keyRepeated to one handler per state. Those
 * handlers update the shared fields input, selection, currentLine, the stop indices, dayType and
 * hourOffset, which the drawing methods read on the next frame.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TimetableCanvas extends Canvas implements  CommandListener, Runnable {
  
	public MHDMidlet midlet;
	public LoadingScreen loadingScreen;
	public Command backCommand;
	public Font normalFont;
	public Font boldFont;
	public Date currentDate = new Date();
	public Calendar calendar = Calendar.getInstance();
	/**
	 * Typed line name. Every append in this class is followed by truncation to 5 characters, so it
	 * never grows past that.
	 */
	public StringBuffer input = new StringBuffer("");
	// ===== Multi-tap =====
	public boolean multiTapActive = false;
	/**
	 * During a multi-tap run this holds the first letter of the key's group ('a', 'd', ... 'w') or
	 * '0'/'1'. keyRepeated stores the plain digit instead. resolveMultiTapChar turns it into a
	 * character together with tapCount.
	 */
	public char multiTapKey;

	/**
	 * Key that started the current multi-tap run. Pressing a different key commits the pending
	 * character first.
	 */
	private int lastKeyCode = -1;
	/**
	 * Ranges 0..3, or 0..4 for keys 7 and 9. A value of 0 shows the digit itself and n > 0 shows
	 * the n-th letter of the group.
	 */
	private char tapCount = 0;          // počet přepnutí znaků na stejném klávesovém
	/**
	 * run commits the pending multi-tap character once more than multiTapTimeout ms have passed
	 * since this time.
	 */
	public long lastKeyTime = 0;
	/**
	 * keyRepeated ignores repeats that come within 500 ms of the last one it accepted, so a held
	 * key adds at most one digit per half second.
	 */
	private long lastRepeatTime = 0;
	public final short multiTapTimeout = 500; // ms

	// ===== zobrazení =====
	private boolean cursorVisible;
	/**
	 * Time of the last cursor toggle. run flips cursorVisible every 500 ms.
	 */
	private long blinkTime;
	public final short margin = 5;

	// stav čekání na commit znaku
	private boolean pendingCommit = false;

	/**
	 * Selects what paint draws and which handler keyPressed uses: 0 is line input with the
	 * direction box, 1 is the stop list, 2 is the timetable. The back command and a failed
	 * loadTimes step it down.
	 */
	private char screenState = '\0';
	
	/**
	 * Link whose name equals input exactly, or null. findLine sets it and drawDirection clears it
	 * when a segment fails to load. FIRE is ignored while it is null.
	 */
	private LinkLoader selection = null;
	/**
	 * Segment for the chosen direction, taken from LoadingScreen.segments. Its records list the
	 * stops that the stop list and the timetable work from.
	 */
	private LinkEntry currentLine = null;
	/**
	 * 0 picks selection.idA and 1 picks selection.idB. drawDirection forces it back to 0 when idB
	 * is -1.
	 */
	private char directionIndex = 1;
	
	/**
	 * First record drawn in the stop list. drawStopList recomputes it on every frame from
	 * selectedIndex.
	 */
	public short topIndex;
	/**
	 * Rows that fit in the stop list box, set by initRows.
	 */
	public char visibleRows;

	/**
	 * Stop that minute offsets are counted from. Rows above it show no minute number. FIRE on
	 * another row moves the anchor, and FIRE on the anchor itself opens the timetable.
	 */
	public short anchorIndex;
	/**
	 * Highlighted stop. loadTimes passes it as a byte to currentLine.loadTimes to choose whose
	 * departures are loaded.
	 */
	public short selectedIndex;
	/**
	 * 0 working day, 1 Saturday, 2 Sunday, as mapped in loadTimes. Kept within 0..dayCount-1 of
	 * the current line by handleTimetableKey.
	 */
	public byte dayType = 0;
	/**
	 * First hour row drawn by drawTimetable. Never negative, because every change is followed by a
	 * clamp at 0.
	 */
	public byte hourOffset = 0;
	/**
	 * 192 bytes, read by drawTimetable as 24 hours of 8 bytes each, starting at i * 8. Byte 6 of
	 * an hour holds two 4-bit interval values, and bit 0x40 of byte 7 marks that the interval text
	 * is shown.
	 */
	public byte[] timeTable = new byte[64 * 3];
	/**
	 * Marquee position in characters. run advances it every scrollInterval ms, resetScroll puts it
	 * back to 0, and drawScrollingText wraps it after text length + 4.
	 */
	public short scrollOffset;
	public long scrollTime;
	public int scrollInterval = 250;
	/**
	 * Toggled by run once per second. drawClock hides the colon while it is false but still keeps
	 * its space.
	 */
	public boolean colonVisible = true;
	public long colonTime;
	
	/**
	 * Top y of every content box. It leaves room above for the title tab and the clock.
	 */
	public final byte boxTop = 18;
    public final byte boxMargin = 5;
    public final byte boxPadding = 3;
    public final byte lineSpacing = 15;
	// =========================================================
	// CONSTRUCTOR
	// =========================================================

	public TimetableCanvas(MHDMidlet midlet, LoadingScreen loadingScreen) {
		// The only command. commandAction uses it to step back one screen or to leave to the main
		// screen.
		backCommand = new Command("Zpet", Command.BACK, 1);
		addCommand(backCommand);
		setCommandListener(this);

		this.midlet = midlet;
		this.loadingScreen = loadingScreen;

		normalFont = Font.getFont(
				Font.FACE_SYSTEM,
				Font.STYLE_PLAIN,
				Font.SIZE_SMALL
		);

		boldFont = Font.getFont(
				Font.FACE_SYSTEM,
				Font.STYLE_BOLD,
				Font.SIZE_SMALL
		);

		// Both the clock and the starting hour add midlet.settings.hourCorrection on top of this
		// default zone.
		TimeZone timezone = TimeZone.getDefault();
		calendar.setTimeZone(timezone);

		colonTime = System.currentTimeMillis();
	}

	// =========================================================
	// DRAWING
	// =========================================================

	 public void resetScroll()
	    {
		 // Restarts the marquee at the first character and delays the next step by a full
		 // interval. The key handlers call it whenever the highlighted text changes.
		 scrollOffset = 0;
	        scrollTime = System.currentTimeMillis();
	    }
	
	public void paint(Graphics g) {

		/* ---------- BACKGROUND ---------- */

		g.setColor(0, 0, 255);
		g.fillRect(0, 0, getWidth(), getHeight());

		// Drawn over the blue fill and centred, so the blue shows only where the image does not
		// cover the screen.
		g.drawImage(LoadingScreen.backgroundImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);

		/* ---------- SCREEN ROUTER ---------- */

		switch (screenState) {

			case 0:
				drawInput(g);
				drawDirection(g);
				break;

			case 1:
				drawStopList(g);
				break;

			case 2:
				drawTimetable(g);
				break;
		}

		/* ---------- NEXT FRAME ---------- */

		midlet.display.callSerially(this);
	}

	// =========================================================
	// CLOCK AT THE TOP
	// =========================================================

	private void drawClock(Graphics g, byte hour, byte minute) {

		// Draws right to left from the right edge: zero-padded minutes, then the colon, then the
		// unpadded hour. At 9:05 "05" sits at the edge, ":" to its left and "9" left of that.
		final short clockY = 1;

		/* ---------- BASE POSITION ---------- */

		short clockX = (short) (getWidth() - 2);

		g.setFont(boldFont);
		g.setColor(0, 0, 0);

		/* ===== MINUTES ===== */

		String minuteText =
				(minute < 10)
						? ("0" + minute)
						: ("" + minute);

		g.drawString(
				minuteText,
				clockX,
				clockY,
				Graphics.RIGHT | Graphics.TOP
		);

		// Moves the pen left past the minutes plus a 1 px gap, so the colon ends just before them.
		clockX -= (boldFont.stringWidth(minuteText) + 1);

		/* ===== COLON (blinks) ===== */

		if (colonVisible)
		{
			g.drawString(
					":",
					clockX,
					clockY,
					Graphics.RIGHT | Graphics.TOP
			);
		}

		// Reserves the colon's width even while it is hidden, so the hour does not jump on each
		// blink.
		clockX -= (boldFont.stringWidth(":") + 2);

		/* ===== HOURS ===== */

		g.drawString(
				"" + hour,
				clockX,
				clockY,
				Graphics.RIGHT | Graphics.TOP
		);
	}

	// =========================================================
	// NUMBER OF VISIBLE ROWS
	// =========================================================

	private void initRows() {

		// The 25 px excluded here match the box height used by drawStopList. Each row takes the
		// bold font height + 1, the same step used to draw the rows.
		int contentHeight =  getHeight() - 25;

		visibleRows =
				(char) (contentHeight / (boldFont.getHeight() + 1));

		// One extra row so a partly visible last row still gets drawn, and the clip cuts it off.
		// Example: height 160 and font 14 gives 135 / 15 = 9, then 10.
		visibleRows += 1;

		// Each new segment starts with the selection and the anchor on its first stop.
		topIndex = 0;
		anchorIndex = 0;
		selectedIndex = 0;
	}

	// =========================================================
	// LOADING THE TIMETABLE
	// =========================================================
	private void loadTimes(boolean keepTime)
	{
	    // --- only at the start ---
	    if (!keepTime)
	    {
	        // Only the first load after opening the timetable takes the day type and starting hour
	        // from the clock. A day change keeps the hour the user scrolled to.
	        currentDate.setTime(System.currentTimeMillis());
	        calendar.setTime(currentDate);

	        dayType = (byte) calendar.get(Calendar.DAY_OF_WEEK);

	        if (dayType >= Calendar.MONDAY && dayType <= Calendar.FRIDAY)
	            dayType = 0;
	        else if (dayType == Calendar.SATURDAY)
	            dayType = 1;
	        else if (dayType == Calendar.SUNDAY)
	            dayType = 2;
	        else
	            dayType = 0;

	        // Adding 24 before % 24 keeps the corrected hour non-negative for corrections down to
	        // -24. Subtracting 2 starts the view two hours back. At 10:xx the view starts at 8; at
	        // 01:xx it gives -1, which is clamped to 0.
	        hourOffset = (byte)((calendar.get(Calendar.HOUR_OF_DAY) + midlet.settings.hourCorrection + 24) % 24 - 2);
	        if (hourOffset < 0) hourOffset = 0;
	    }

	    // --- loading the time table ---
	    if( currentLine.loadTimes((byte) selectedIndex, dayType, timeTable) != 0)
	    {

	        System.out.println("failed to load times for station");
	        screenState = 1; // go back
	     
	    }
	 
	}
	// =========================================================
	// DRAWING THE TIMETABLE
	// =========================================================

	 private void drawTimetable(Graphics g)
	    {
	    /* ---------- CONSTANTS ---------- */

	    final int margin = boxMargin;
	    final int contentY = boxTop;

	    int y = contentY;

	    byte hour;
	    byte minute;
	    byte i;

	    // Armed once the scan reaches a departure at or before the current time. The next
	    // departure after now is then drawn red and bold and clears the flag, so only the first
	    // later departure is marked. If hourOffset is past the current hour, the flag is never
	    // armed.
	    boolean beforeCurrentTime = false;

	    String dayName = new String();
	    short rectWidth =
	            (short) (getWidth() - margin * 2);

	    short rectHeight =
	            (short) (getHeight() - 25);

	    /* ---------- CURRENT TIME ---------- */

	    currentDate.setTime(System.currentTimeMillis());
	    calendar.setTime(currentDate);

	    // The same corrected hour as in loadTimes, without the two-hour lead, so past and future
	    // departures can be told apart.
	    hour =
	    		(byte) ((calendar.get(Calendar.HOUR_OF_DAY) + midlet.settings.hourCorrection + 24) % 24);

	    minute =
	            (byte) calendar.get(Calendar.MINUTE);

	    /* ---------- HEADER ---------- */

	    drawClock(g, hour, minute);

	    switch (dayType)
	    {
	        case 2:
	            dayName = "< Nedele >";
	            break;

	        case 1:

	            // When the line has only two day types, index 1 is labelled as covering both
	            // weekend days.
	            if (currentLine.dayCount == 2)
	                dayName = "< So + Ne >";
	            else
	                dayName = "< Sobota >";

	            break;

	        case 0:
	            dayName = "< Prac. den >";
	            break;
	    }

	    drawTitledBox(g,
	            dayName,
	            margin,
	            contentY,
	            rectWidth,
	            rectHeight);

	    // Keeps hour rows that run past the box from being drawn below it.
	    g.setClip(margin,
	            contentY,
	            rectWidth,
	            rectHeight);

	    /* ---------- LOOP HOURS ---------- */

	    for (i = hourOffset;
	         (i < 24) && (y < rectHeight + 10);
	         i++, y += boldFont.getHeight())
	    {

	        g.setFont(boldFont);
	        g.setColor(0, 0, 0);

	        // Right edge of the hour column, sized for two digits so single- and double-digit
	        // hours line up.
	        int x =
	                margin + 2 + boldFont.stringWidth("55");

	        g.drawString(String.valueOf(i),
	                x,
	                y,
	                Graphics.RIGHT | Graphics.TOP);

	        g.setFont(normalFont);
	        x += 2;
	        
	        // Every hour up to the current one arms the flag, so the first departure after now in
	        // a later hour gets highlighted.
	        if (i < hour || i == hour)
	            beforeCurrentTime = true;
	        
	        // Each call passes the last minute found, starting from -1. A negative result ends the
	        // minute scan for this hour.
	        short departureMinute = -1;

	        /* ---------- MINUTES ---------- */

	        while (departureMinute != -2)
	        {
	        	departureMinute =
	        			currentLine.nextSetBit(timeTable, i, 
	        			departureMinute);
	            if (departureMinute > -1)
	            {

	                // Wraps to a new line indented past the hour column when another two-digit
	                // minute would overflow the box. This also pushes every later hour down.
	                if (x + normalFont.stringWidth("55")
	                        > rectWidth)
	                {
	                    y += boldFont.getHeight();
	                    x = margin + 2
	                            + boldFont.stringWidth("55")
	                            + 2;
	                }
	                
	                if (i < hour)
	                    beforeCurrentTime = true;

	                // A departure at exactly the current minute is neither before nor after now.
	                // It is drawn black and leaves the flag as it was.
	                if (i == hour &&
	                        departureMinute < minute)
	                    beforeCurrentTime = true;

	                if ((i > hour ||
	                        (i == hour &&
	                                departureMinute > minute))
	                        && beforeCurrentTime)
	                {
	                    g.setColor(255, 0, 0);
	                    g.setFont(boldFont);
	                    beforeCurrentTime = false;
	                }
	                else
	                {
	                    g.setColor(0, 0, 0);
	                    g.setFont(normalFont);
	                }

	                g.drawString(
	                        (departureMinute < 10
	                                ? ("0" + String.valueOf(departureMinute))
	                                : (String.valueOf(departureMinute))),
	                        x,
	                        y,
	                        Graphics.LEFT | Graphics.TOP);

	                // Advances by the unpadded width plus 2, then by one more "0" when padded, so
	                // the step always equals the drawn width plus 2.
	                x += normalFont.stringWidth(
	                        String.valueOf(departureMinute))
	                        + 2;

	                if (departureMinute < 10)
	                    x += normalFont.stringWidth("0");

	                // Goes straight back to look for the next minute, skipping the interval check
	                // until the minutes run out.
	                continue;
	            }

	            /* ---------- INTERVAL ---------- */

	            if ((timeTable[i * 8 + 7] & 0x40) != 0)
	            {

	                short firstInterval =
	                        (short)
	                                (timeTable[i * 8 + 6] & 0x0F);

	                short lastInterval =
	                        (short)
	                                ((timeTable[i * 8 + 6] &
	                                        0xF0) >> 4);

	                String intervalText =
	                        "int " + String.valueOf(firstInterval);

	                if (lastInterval != firstInterval)
	                {
	                    intervalText +=
	                            " - " +
	                                    String.valueOf(lastInterval);
	                }

	                intervalText += " min.";

	                if (x + 2 +
	                        normalFont.stringWidth(intervalText)
	                        > rectWidth)
	                {
	                    y += boldFont.getHeight();
	                    x = margin + 2
	                            + boldFont.stringWidth("55")
	                            + 2;
	                }
	                
	                // The interval text takes the highlight when the flag is still armed and the
	                // hour is not in the past.
	                if (i >= hour && beforeCurrentTime)
	                {
	                    beforeCurrentTime = false;
	                    g.setColor(255, 0, 0);
	                    g.setFont(boldFont);
	                }
	                else
	                {
	                    g.setColor(0, 0, 0);
	                    g.setFont(normalFont);
	                }

	                g.drawString(intervalText,
	                        x,
	                        y,
	                        Graphics.LEFT | Graphics.TOP);
	            }

	            // Stops the while loop, so the interval is considered only once per hour.
	            departureMinute = -2;
	        }
	    }
	}

	private void drawStopList(Graphics g) {

		final int margin = boxMargin;
		final int contentY = boxTop;

		short rectWidth = (short) (getWidth() - margin * 2);
		short rectHeight = (short) (getHeight() - 25);

		drawTitledBox(g, "Zastavky", margin, contentY, rectWidth, rectHeight);

		g.setClip(margin, contentY, rectWidth, rectHeight);
		g.setColor(0, 0, 0);
		g.setFont(normalFont);

		final short padding = boxPadding;

		/* ---------- SCROLLING ---------- */

		if (selectedIndex - topIndex > visibleRows / 4 || selectedIndex < topIndex) {
			topIndex = (short) (selectedIndex - visibleRows / 4);
		}

		// Pulls the list back up so the last page is filled. Continuing the example with 12
		// records, 5 + 9 >= 12 gives top 12 - 9 = 3, which puts the selection on visible row 4.
		if (topIndex + visibleRows - 1 >= currentLine.recordCount) {
			topIndex = (short) (currentLine.recordCount - (visibleRows - 1));
		}

		// Lists shorter than a page would otherwise get a negative top from the clamp above.
		if (topIndex <0)
			topIndex = 0;
		
		short selectedVisibleIndex =
				(short) (selectedIndex - topIndex);

		short anchorVisibleIndex =
				(short) (anchorIndex - topIndex);

		// Minute offsets are shown relative to the anchor stop. An anchor at 4 and a row at 11
		// shows 7.
		short baseDistance =
				currentLine.records[anchorIndex].minuteOffset;

		/* ---------- SELECTED ROW (blue background) ---------- */

		if (selectedVisibleIndex >= 0 &&
				selectedVisibleIndex < visibleRows) {

			g.setColor(0, 0, 255);

			// Uses the same row formula as the text rows, contentY + row * (bold height + 1) +
			// padding / 2, where padding / 2 is 1 by integer division. The fill is drawn before
			// the text so the text stays on top.
			g.fillRect(
					margin + 2,
					contentY + selectedVisibleIndex * (boldFont.getHeight() + 1)
							+ padding / 2,
					rectWidth - 4,
					boldFont.getHeight() + 1
			);
		}

		/* ---------- ANCHOR (black frame) ---------- */

		if (anchorVisibleIndex >= 0 &&
				anchorVisibleIndex < visibleRows) {

			g.setColor(0, 0, 0);

			g.drawRect(
					margin + 2,
					contentY + anchorVisibleIndex * (boldFont.getHeight() + 1)
							+ padding / 2,
					rectWidth - 4,
					boldFont.getHeight() + 1
			);
		}

		/* ======================================================
		 * RENDER LOOP (single pass)
		 * ====================================================== */

		g.setColor(0, 0, 0);

		for (int i = topIndex;
			 i < topIndex + visibleRows && i < currentLine.recordCount;
			 i++) {

			/* ---------- MINUTES ---------- */

			if (i >= anchorIndex) {

				// Shown only from the anchor onward, because rows above it would give negative
				// offsets.
				short offsetMinutes =
						(short) (currentLine.records[i].minuteOffset - baseDistance);

				g.setFont(boldFont);

				g.drawString(
						String.valueOf(offsetMinutes),
						margin + padding + boldFont.stringWidth("55"),
						contentY + (i - topIndex) * (boldFont.getHeight() + 1)
								+ padding / 2,
						Graphics.RIGHT | Graphics.TOP
				);
			}

			/* ---------- STOP NAME ---------- */

			Stop station =
					loadingScreen.getStation(currentLine.records[i].stationCode);

			String stationName =
					station.name.toString();

			// A zone of ' ' means no zone suffix is added.
			if (station.zone != ' ') {
				stationName += " (" + station.zone + ")";
			}

			stationName += " <" + station.label.toString() + ">";

			g.setFont(normalFont);

			// Only the selected row passes true, so it is the only stop name that scrolls.
			boolean isSelected = (i == selectedIndex);

			drawScrollingText(
					g,
					stationName,
					margin + padding + boldFont.stringWidth("55") + 2,
					contentY + (i - topIndex) * (boldFont.getHeight() + 1)
							+ padding / 2,
					rectWidth - 4
							- (padding + boldFont.stringWidth("55") + 2),
					normalFont,
					Graphics.LEFT,
					Graphics.TOP,
					isSelected
			);
		}

		// Resets the clip to the whole screen for whatever is drawn next.
		g.setClip(0, 0, getWidth(), getHeight());
	}

	public void drawScrollingText(
			Graphics g,
			String text,
			int x,
			int y,
			int maxWidth,
			Font font,
			int anchorX,
			int anchorY,
			boolean selected
	) {
		// The clip is saved here and restored at the end, because the scrolling path narrows it to
		// the text's width.
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipWidth = g.getClipWidth();
		int oldClipHeight = g.getClipHeight();
		// Text that fits uses the caller's anchors and leaves the clip alone.
		if (font.stringWidth(text) < maxWidth) {
			g.drawString(text, x, y, anchorX | anchorY);
			return;
		} else if (!selected) {
			g.drawString(text, x, y, Graphics.LEFT | anchorY);
			return;
		}

		/* ---------- CLIP TO THE VISIBLE AREA ---------- */

		g.setClip(
				x,
				oldClipY,
				maxWidth,
				oldClipHeight
		);

		// Restarts the cycle. For 30 characters, offsets 0..28 scroll, 29 and 30 slide the full
		// text in, 31..34 hold it still at x, and 35 starts again from 0.
		if (scrollOffset >
				text.length() + 4) {
			scrollOffset = 0;
		}

		/* ------------------------------------------------ */
		/* ---------- SCROLLING TEXT (does not fit) ------- */
		/* ------------------------------------------------ */

		if (scrollOffset <
				text.length() - 1) {

			// Scrolls one character per step by dropping leading characters, so each step moves by
			// that character's own width.
			String subText =
					text.substring(scrollOffset);

			g.drawString(
					subText,
					x,
					y,
					Graphics.LEFT | anchorY
			);
			// A second copy starts 20 px after the tail, so the start of the text comes round
			// again behind its end.
			g.drawString(
					text,
					x + font.stringWidth(subText) + 20,
					y,
					Graphics.LEFT | anchorY
			);

		} else if (scrollOffset <
				text.length() + 1) {

			// Offset length-1 places the text at x+30 and offset length at x+20. It lands at x
			// from length+1 on.
			g.drawString(
					text,
					x + 20 - 10 * (scrollOffset - text.length()),
					y,
					Graphics.LEFT | anchorY
			);

		} else {

			g.drawString(
					text,
					x,
					y,
					Graphics.LEFT | anchorY
			);
		}
		// Restores the caller's clip, which the stop list and direction box still rely on.
		g.setClip(
				oldClipX,
				oldClipY,
				oldClipWidth,
				oldClipHeight
		);
	}

	private boolean handleDirectionKey(int keyCode) {
		// Returns false for keys without a game action so that handleDigitKey types them.
		int action = getGameAction(keyCode);

		// Digit keys are excluded even when the device maps them to a game action, so
		// digits are always typed and never move the selection.
		if (!(action != 0 && keyCode != Canvas.KEY_NUM0 && keyCode != Canvas.KEY_NUM1 && keyCode != Canvas.KEY_NUM2
				&& keyCode != Canvas.KEY_NUM3 && keyCode != Canvas.KEY_NUM4 && keyCode != Canvas.KEY_NUM5 && keyCode != Canvas.KEY_NUM6
				&& keyCode != Canvas.KEY_NUM7 && keyCode != Canvas.KEY_NUM8 && keyCode != Canvas.KEY_NUM9)) return false;
		// Any other game action, such as RIGHT, still returns true and the key is consumed without
		// effect.
		switch (action) {
		case Canvas.UP:
        case Canvas.DOWN:

            // Toggles between the two directions. drawDirection sets it back to 0 on the next
            // frame when the line has no reverse segment.
            directionIndex = (char) ((directionIndex + 1) % 2);
            resetScroll();
            repaint();
            break;

        case Canvas.FIRE:

            if (selection == null) break;

            // The direction picks the segment. initRows then resets the stop indices before the
            // stop list is first drawn.
            if(directionIndex == 0)
            	currentLine = LoadingScreen.segments[selection.idA];
            else
            	currentLine = LoadingScreen.segments[selection.idB];
            
            screenState = 1;
            resetScroll();
            initRows();
            repaint();
            break;

        case Canvas.LEFT:

            // LEFT works as backspace, then the shorter input is matched again.
            if (input.length() > 0) input.setLength(input.length() - 1);
            findLine();

            break;
		}

		return true;
	}	
	
	// =========================================================
	// DRAWING THE DIRECTION CHOICE
	// =========================================================

	public void drawDirection(Graphics g)
	{
	    if (selection == null)
	        return;

	    // --- box layout ---
	    int x = boxMargin;
	    // Fixed position below the input box, with two rows for the forward and reverse segments.
	    int y = 58;
	    short boxWidth = (short)(getWidth() - x * 2);
	    short boxHeight = (short)(boldFont.getHeight() * 2 + 8);
	    drawTitledBox(g, "Smer", x, y, boxWidth, boxHeight);

	    // --- lines ---
	    LinkEntry forwardLine = LoadingScreen.segments[selection.idA];
	    LinkEntry reverseLine = null;
	    if (selection.idB != -1)
	        reverseLine = LoadingScreen.segments[selection.idB];
	    else
	        directionIndex = 0;

	    // --- loading check ---
	    if (forwardLine.load() != 0 || (reverseLine != null && reverseLine.load() != 0))
	    {
	        selection = null;
	        return;
	    }

	    // --- direction highlight ---
	    boolean activeFirst = false;
	    boolean activeSecond = false;

	    g.setColor(0, 0, 255);
	    if (directionIndex == 0)
	    {
	        g.fillRect(x + 3, y + 3, boxWidth - 6, boldFont.getHeight() + 1);
	        activeFirst = true;
	    }
	    else
	    {
	        // The second row is offset by the normal font height + 2, the same offset used for its
	        // text below.
	        g.fillRect(x + 3, y + 3 + 2 + normalFont.getHeight(), boxWidth - 6, boldFont.getHeight() + 1);
	        activeSecond = true;
	    }

	    // --- direction texts ---
	    g.setClip(x, y, boxWidth - 4, boxHeight);
	    g.setColor(0, 0, 0);
	    g.setFont(boldFont);

	    // forward direction
	    String text = LoadingScreen.stations[forwardLine.records[forwardLine.recordCount - 1].stationCode].name.toString();
	    int textX;
	    // A name that fits is centred on the screen. A longer one starts at x 8 and scrolls while
	    // its row is highlighted.
	    if (boldFont.stringWidth(text) <= boxWidth - 6)
	    {
	        textX = getWidth() / 2;
	    }
	    else
	    {
	        textX = 8;
	    }

	    drawScrollingText(g, text, textX,
	            y + 3,
	            boxWidth - 6, boldFont,
	            Graphics.HCENTER, Graphics.TOP,
	            activeFirst);

	    // reverse direction
	    if (reverseLine != null)
	    {
	        text = LoadingScreen.stations[reverseLine.records[reverseLine.recordCount - 1].stationCode].name.toString();
	        // getWidth() - 16 equals boxWidth - 6 here, so both rows use the same fit test.
	        if (boldFont.stringWidth(text) <= getWidth() - 10 - 6)
	        {
	            textX = getWidth() / 2; // centre
	        }
	        else
	        {
	            textX = 8;
	        }

	        drawScrollingText(g, text, textX,
	                y + 3 + 2 + normalFont.getHeight(),
	                boxWidth - 6, boldFont,
	                Graphics.HCENTER, Graphics.TOP,
	                activeSecond);
	    }

	    // reset the clip
	    g.setClip(0, 0, getWidth(), getHeight());
	}
	
	// =========================================================
	// DRAWING THE BLINKING CURSOR
	// =========================================================

	public void drawCursor(Graphics g)
	{
	    if (cursorVisible)
	    {
	        // Placed after the typed text and, during multi-tap, after the pending character as
	        // well. Its width is that of the letter 'a'.
	        int cursorX = boxMargin + 3
	                + normalFont.stringWidth(input.toString());

	        if (multiTapActive)
	        {
	            cursorX = cursorX
	                    + normalFont.charWidth(
	                            resolveMultiTapChar(multiTapKey, tapCount));
	        }

	        g.setColor(0, 0, 0);

	        g.fillRect(
	                cursorX,
	                boxTop + 2,
	                normalFont.charWidth('a'),
	                normalFont.getHeight() - 3
	        );
	    }
	}
	
	// =========================================================
	// DRAWING THE INPUT SCREEN
	// =========================================================

	public void drawInput(Graphics g)
	{
	    // The box is one text line high and sits at the same boxTop as the stop list and timetable
	    // boxes.
	    drawTitledBox(
	            g,
	            "Linka",
	            boxMargin,
	            boxTop,
	            getWidth() - boxMargin * 2,
	            normalFont.getHeight()
	    );

	    g.setFont(normalFont);

	    g.drawString(
	            input.toString(),
	            boxMargin + boxPadding,
	            boxTop,
	            Graphics.LEFT | Graphics.TOP
	    );

	    if (multiTapActive)
	    {
	        // The pending character is drawn but not yet in input. It is added only when committed
	        // by timeout, by another key or by a repeat.
	        g.drawChar(
	                resolveMultiTapChar(multiTapKey, tapCount),
	                boxMargin + boxPadding
	                        + normalFont.stringWidth(input.toString()),
	                boxTop,
	                Graphics.LEFT | Graphics.TOP
	        );
	    }
	    drawCursor(g);
	}

	// =========================================================
	// box with a title
	// =========================================================

	public void drawTitledBox(
	        Graphics g,
	        String text,
	        int x,
	        int y,
	        int width,
	        int height
	)
	{
	    short borderOffset = 2;

	    /* ========== BOX ========== */
	    g.setColor(188,233,233);
	    int startcolor = g.getColor();
	    // A red 2 px band around the box, later framed in black on both its edges.
	    g.setColor(255, 0, 0);
	    g.fillRect(
	            x - borderOffset,
	            y - borderOffset,
	            width + 2 * borderOffset,
	            height + 2 * borderOffset
	    );
	    g.setColor(startcolor);
	    g.fillRect(
	            x,
	            y,
	            width,
	            height
	    );
	    g.setColor(0, 0, 0);

	    g.drawRect(
	            x,
	            y,
	            width,
	            height
	    );

	    // Outer frame around the red band.
	    g.drawRect(
	            x - borderOffset,
	            y - borderOffset,
	            width + 2 * borderOffset,
	            height + 2 * borderOffset
	    );

	    /* ========== TITLE ========== */
	    g.drawRect(
	            x + 10,
	            y - boldFont.getHeight(),
	            boldFont.stringWidth(text) + 3 * 2,
	            boldFont.getHeight()
	    );

	    g.setColor(startcolor);
	    // Filled from 1 px inside the tab, so the tab's black left and top edges stay visible.
	    g.fillRect(
	            x + 10 + 1,
	            y - boldFont.getHeight() + 1,
	            boldFont.stringWidth(text) + 3 * 2 - 1,
	            boldFont.getHeight()
	    );
	    g.setColor(0, 0, 0);
	    g.setFont(boldFont);

	    // The text is drawn on a baseline 2 px above the box top, inside the tab.
	    g.drawString(
	            text,
	            x + 10 + boxPadding + 1,
	            y - 2,
	            Graphics.BASELINE | Graphics.LEFT
	    );
	}
	
	// =========================================================
	// KEY HANDLING
	// =========================================================

	public void keyPressed(int keyCode)
	{
	    switch (screenState)
	    {
	        case 0: // line number input
	            handleDigitKey(keyCode);
	            break;

	        case 1: // stop list

	            // Keys the list does not use, such as digits, jump to the next stop starting with
	            // one of that key's letters.
	            if (!handleStopListKey(keyCode))
	                jumpToLetterGroup(keyCode);

	            break;

	        case 2: // timetable

	            handleTimetableKey(keyCode);
	            break;
	    }
	}
	
	private void handleTimetableKey(int keyCode)
	{
	    boolean dayChanged = false;

	    int action = getGameAction(keyCode);

	    // UP and DOWN move the first hour shown. LEFT and RIGHT step through the line's day types.
	    switch (action)
	    {

	        case Canvas.UP:

	            hourOffset--;

	            break;

	        case Canvas.LEFT:

	            dayType--;
	            dayChanged = true;
	            break;

	        case Canvas.RIGHT:

	            dayType++;
	            dayChanged = true;
	            break;

	        case Canvas.DOWN:

	            hourOffset++;

	            break;

	    }

	    /* ---------- bounds ---------- */

	    // keeps the day type within those the line offers
	    if (dayType < 0)
	        dayType = (byte) (currentLine.dayCount - 1);

	    // Wraps the day index into the range the line offers; dayType-- below 0 became the last
	    // day type above.
	    dayType %= currentLine.dayCount;

	    // Only the lower bound is enforced. An hourOffset above 23 gives an empty hour loop.
	    if (hourOffset < 0)
	        hourOffset = 0;

	    /* ---------- if the day changed ---------- */

	    if (dayChanged)
	    {
	        // The day changed, so timeTable is reloaded for the new day while the current
	        // hourOffset is kept.
	        loadTimes(true);
	    }

	    repaint();
	}
	
	private void jumpToLetterGroup(int keyCode)
	{
	    // Keys outside the switch keep the full range a..z and so move to the next stop with any
	    // lowercase initial.
	    char startChar = 'a';
	    char endChar = 'z';

	    // The search starts at the row below the selection and wraps. With 5 records and selection
	    // 3 it checks 4, 0, 1 and 2, and it never checks the selection itself.
	    short index = (short)((selectedIndex + 1) % (currentLine.recordCount));
	    
	    switch (keyCode)
	    {
	        case Canvas.KEY_NUM2:
	            startChar = 'a';
	            endChar = 'c';
	            break;

	        case Canvas.KEY_NUM3:
	            startChar = 'd';
	            endChar = 'f';
	            break;

	        case Canvas.KEY_NUM4:
	            startChar = 'g';
	            endChar = 'i';
	            break;

	        case Canvas.KEY_NUM5:
	            startChar = 'j';
	            endChar = 'l';
	            break;

	        case Canvas.KEY_NUM6:
	            startChar = 'm';
	            endChar = 'o';
	            break;

	        case Canvas.KEY_NUM7:
	            startChar = 'p';
	            endChar = 's';
	            break;

	        case Canvas.KEY_NUM8:
	            startChar = 't';
	            endChar = 'v';
	            break;

	        case Canvas.KEY_NUM9:
	            startChar = 'w';
	            endChar = 'z';
	            break;
	    }
	    
	    while (index != selectedIndex)
	    {
	        // stop name from the table
	    	StringBuffer name = LoadingScreen.stations[currentLine.records[index].stationCode].name;

	        // The comparison is case-sensitive and covers only a..z, so names with any other first
	        // character are never matched.
	        char firstLetter = name.charAt(0);

	        if (firstLetter >= startChar &&
	            firstLetter <= endChar)
	        {
	            selectedIndex = index;
	            resetScroll();
	            repaint();
	            return;
	        }
	        index = (short)((index + 1) % (currentLine.recordCount));
	    }
	}
	
	private boolean handleStopListKey(int keyCode)
	{
	    // Returns false for digits and non-game keys so keyPressed can pass them to
	    // jumpToLetterGroup.
	    if (getGameAction(keyCode) == 0 ||
	            keyCode == Canvas.KEY_NUM0 || keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM3 ||
	            keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.KEY_NUM6 || keyCode == Canvas.KEY_NUM7 ||
	            keyCode == Canvas.KEY_NUM8 || keyCode == Canvas.KEY_NUM9)
	    {
	        return false;
	    }

	    switch (getGameAction(keyCode))
	    {
	        case Canvas.UP:

	            selectedIndex--;

	            // Pulls the view up when the selection gets within a quarter page of the top.
	            // drawStopList applies its own rule again on the next frame.
	            if (selectedIndex - topIndex < visibleRows / 4 && topIndex > 0)
	                topIndex--;
	            
	             resetScroll();

	            break;

	        case Canvas.DOWN:

	            selectedIndex++;

	            // topIndex only advances while a full page remains below it. The clamp after the
	            // switch keeps selectedIndex inside 0..recordCount-1.
	            if (selectedIndex - topIndex > visibleRows / 4 && topIndex + visibleRows <= currentLine.recordCount)
	                topIndex++;

	            resetScroll();

	            break;

	        case Canvas.FIRE:


	            if (selectedIndex == anchorIndex)
	            {

	                // The last record never opens a timetable.
	                if (selectedIndex < currentLine.recordCount - 1)
	                {
	                    screenState = 2; // => drawTimetable
	                    loadTimes(false);
	                    repaint();
	                }
	            }
	            else
	            {
	                anchorIndex = selectedIndex;
	            }
	            break;
	    }

	    /* ---------- bounds ---------- */

	    if (selectedIndex >= currentLine.recordCount)
	        selectedIndex = (short)(currentLine.recordCount - 1);

	    if (selectedIndex < 0)
	        selectedIndex = 0;

	    repaint();

	    return true;
	}
	
	public void keyRepeated(int keyCode)
	{
	    // Holding a key repeats the press action in the stop list and the timetable, which gives
	    // continuous scrolling.
	    if (screenState == 1)
	    {
	        handleStopListKey(keyCode);
	        return;
	    }
	    else if (screenState == 2)
	    {
	        handleTimetableKey(keyCode);
	        return;
	    }

	    // Holding the key that handleDigitKey uses to delete one character clears the whole input
	    // here instead.
	    if (keyCode == -8)
	    {
	        input.setLength(0);
	    }

	    if (System.currentTimeMillis() - lastRepeatTime < 500)
	        return;

	    // Stores the digit itself rather than the first letter of its group, so a held key types
	    // plain digits.
	    switch(keyCode) {
		case Canvas.KEY_NUM0:
			multiTapKey = '0';
		    break;
		case Canvas.KEY_NUM1:
			multiTapKey = '1';
			break;
		case Canvas.KEY_NUM2:
	        multiTapKey = '2';
	        break;
	    case Canvas.KEY_NUM3:
	        multiTapKey='3';
	        break;
	    case Canvas.KEY_NUM4:
	        multiTapKey = '4';
	        break;
	    case Canvas.KEY_NUM5:
	    	multiTapKey = '5';
	        break;
	    case Canvas.KEY_NUM6:
	    	multiTapKey = '6';
	        break;
	    case Canvas.KEY_NUM7:
	    	multiTapKey = '7';
	        break;
	    case Canvas.KEY_NUM8:
	        multiTapKey = '8';
	        break;
	    case Canvas.KEY_NUM9:
	    	multiTapKey = '9';
	    	break;
	    }

	    // Only a held digit key appends; clear and other keys leave no character.
	    if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
	        input.append(multiTapKey);

	    if (input.length() > 5)
	        input.setLength(5);

	    // Cancels the multi-tap run started by the initial press, so run does not commit a second
	    // character for the same hold.
	    multiTapActive = false;
	    pendingCommit = false;

	    findLine();
	    lastRepeatTime = System.currentTimeMillis();

	    repaint();
	}

	// =========================================================
	// LINE NUMBER INPUT (MULTI-TAP)
	// =========================================================

	public void handleDigitKey(int keyCode)
	{
		// Navigation keys are handled first. Only keys it rejects reach the multi-tap logic.
		if (handleDirectionKey(keyCode))
			return;
		
	    if (!multiTapActive)
	    {
	        multiTapActive = true;
	        pendingCommit = true;
	        // A new run starts at tapCount 0, which shows the key's digit. Pressing 2 three times
	        // within the timeout shows 2, a, b.
	        tapCount = 0;
	        lastKeyCode = keyCode;

	        switch (keyCode)
	        {
	            case -8:

	                if (input.length() > 0)
	                {
	                    input.setLength(input.length() - 1);
	                }

	                multiTapActive = false;
	                pendingCommit = false;

	                findLine();

	                break;

	            case Canvas.KEY_POUND:

	                // # commits a space at once without starting a multi-tap run.
	                input.append(" ");

	                if (input.length() > 5)
	                    input.setLength(5);

	                multiTapActive = false;
	                pendingCommit = false;

	                findLine();

	                break;

	            default:

	                switch (keyCode)
	                {
	                    case Canvas.KEY_NUM0:
	                        multiTapKey = '0';
	                        break;

	                    case Canvas.KEY_NUM1:
	                        multiTapKey = '1';
	                        break;

	                    case Canvas.KEY_NUM2:
	                        multiTapKey = 'a';
	                        break;

	                    case Canvas.KEY_NUM3:
	                        multiTapKey = 'd';
	                        break;

	                    case Canvas.KEY_NUM4:
	                        multiTapKey = 'g';
	                        break;

	                    case Canvas.KEY_NUM5:
	                        multiTapKey = 'j';
	                        break;

	                    case Canvas.KEY_NUM6:
	                        multiTapKey = 'm';
	                        break;

	                    case Canvas.KEY_NUM7:
	                        multiTapKey = 'p';
	                        break;

	                    case Canvas.KEY_NUM8:
	                        multiTapKey = 't';
	                        break;

	                    case Canvas.KEY_NUM9:
	                        multiTapKey = 'w';
	                        break;

	                    default:

	                        // Any other key leaves no run active, so nothing is committed for it.
	                        multiTapActive = false;
	                        pendingCommit = false;

	                        break;
	                }

	                break;
	        }

	        lastKeyTime = System.currentTimeMillis();

	        repaint();

	        return;
	    }

	    if (keyCode == lastKeyCode)
	    {
	        tapCount++;

	        // Keys 7 and 9 have four letters each and cycle through 5 states. The other keys cycle
	        // through 4. Keys 0 and 1 also cycle, but they always resolve to their digit.
	        if (keyCode == Canvas.KEY_NUM9 || keyCode == Canvas.KEY_NUM7)
	            tapCount %= 5;
	        else
	            tapCount %= 4;

	        lastKeyTime = System.currentTimeMillis();
	    }
	    else
	    {
	        // A different key commits the pending character first.
	        input.append(resolveMultiTapChar(multiTapKey, tapCount));

	        if (input.length() > 5)
	            input.setLength(5);

	        multiTapActive = false;
	        pendingCommit = false;

	        findLine();

	        // Runs the new key through keyPressed. With multiTapActive now false, it starts a
	        // fresh run, so the recursion is only one level deep.
	        keyPressed(keyCode);
	    }

	    repaint();
	}

	private char resolveMultiTapChar(char multiTapKey, char tapCount)
	{
	    char resultChar = '?';

	    switch (multiTapKey)
	    {
	        case 'a':

	            // tapCount n > 0 gives the n-th letter from the group start. For 'p' with 4 that
	            // is 's'.
	            if (tapCount == 0)
	                resultChar = '2';
	            else
	                resultChar = (char) (multiTapKey + tapCount - 1);

	            break;
	        case 'd':

	            if (tapCount == 0)
	                resultChar = '3';
	            else
	                resultChar = (char) (multiTapKey + tapCount - 1);

	            break;
	        case 'g':

	            if (tapCount == 0)
	                resultChar = '4';
	            else
	                resultChar = (char) (multiTapKey + tapCount - 1);

	            break;
	        case 'j':

	            if (tapCount == 0)
	                resultChar = '5';
	            else
	                resultChar = (char) (multiTapKey + tapCount - 1);

	            break;
	        case 'm':

	            if (tapCount == 0)
	                resultChar = '6';
	            else
	                resultChar = (char) (multiTapKey + tapCount - 1);

	            break;
	        case 'p':

	            if (tapCount == 0)
	                resultChar = '7';
	            else
	                resultChar = (char) (multiTapKey + tapCount - 1);

	            break;
	        case 't':

	            if (tapCount == 0)
	                resultChar = '8';
	            else
	                resultChar = (char) (multiTapKey + tapCount - 1);

	            break;
	        case 'w':

	            if (tapCount == 0)
	                resultChar = '9';
	            else
	                resultChar = (char) (multiTapKey + tapCount - 1);

	            break;

	        case '0':
	            resultChar = '0';

	            break;

	        case '1':
	        	resultChar = '1';

	            break;
	        // Any other value, such as a digit stored by keyRepeated, leaves '?'.
	        default:

	            break;
	    }

	    return resultChar;
	}

	private void findLine()
	{
	    String typed =
	            input.toString();

	    selection = null;

	    // The first link whose name equals the input exactly is selected. Partial input matches
	    // nothing.
	    for (short i = 0; i < LoadingScreen.linkCount; i++)
	    {
	    	LinkLoader link =
	    			LoadingScreen.links[i];

	        String name =
	        		link.name.toString();

	        /* ---------- Exact match (line number) ---------- */

	        if (typed.compareTo(name) ==0)
	        {
	            selection = link;
	         	// Each new match starts on the forward direction.
	         	directionIndex = 0; //forward direction
	         	
	     	    resetScroll();
	     	    repaint();
	         	
	            return;
	        }
	    }
	    selection = null;
	}

	
	// =========================================================
	// BACK COMMAND
	// =========================================================

	public void commandAction(
			Command c,
			Displayable d
	) {

		if (c == backCommand) {

			switch (screenState) {

				// From line input, the back command returns to the main screen after its clock is
				// updated.
				case 0:
					midlet.mainScreen.updateClock();
					midlet.display.setCurrent(midlet.mainScreen);
					break;

				case 1:
				case 2:


					// From the stop list or the timetable it steps back one screen and keeps the
					// current stop indices.
					screenState--;
					repaint();
					break;
			}
		}
	}

	// =========================================================
	// TIMERS (BLINKING, SCROLLING, COLON)
	// =========================================================

	public void run() {

		final long now =
				System.currentTimeMillis();

		/* ---------- multi-tap timeout ---------- */

		if (now - lastKeyTime > multiTapTimeout && multiTapActive) {

			multiTapActive = false;

			input.append(
					resolveMultiTapChar(
							multiTapKey,
							tapCount
					)
			);

			if (input.length() > 5) {
				input.setLength(5);
			}

			// Reset so the next run starts from the digit again.
			tapCount = 0;
			pendingCommit = false;

			findLine();
		}

		/* ---------- cursor blink ---------- */

		if (now - blinkTime > 500) {

			cursorVisible = !cursorVisible;
			blinkTime = now;
		}

		/* ---------- scrolling text ---------- */

		if (now - scrollTime > scrollInterval) {

			// wraps to 0 before the short overflows, so the offset never turns negative
			scrollOffset = (short) ((scrollOffset + 1) & Short.MAX_VALUE);
			scrollTime = now;
		}

		/* ---------- clock colon ---------- */

		if (now - colonTime > 1000) {

			colonVisible = !colonVisible;
			colonTime = now;
		}

		// Requests the next paint, which queues this method again.
		repaint();

		try {
			// Pauses 40 ms before returning, which spaces frames to no more than about 25 per
			// second.
			Thread.sleep(40);
		} catch (InterruptedException e) {
		}
	}
}
