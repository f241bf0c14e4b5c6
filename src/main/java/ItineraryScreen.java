/*
 * Shows the itinerary for a found path as a scrolling list of stations and times, with a live
 * clock. loadPath stores the path and direction and fills a reused pool of StationTime records
 * through buildEntries. buildEntries walks each connection's line segment and chains arrival times
 * and next-departure times, and loadPath then marks the next upcoming entry. paint draws the
 * clock, the framed list and a red marker under the current entry, then queues run() with
 * callSerially. run advances the clock, the colon blink and the text scroll offset and calls
 * repaint, so paint and run keep each other going while the screen is shown. UP and DOWN keys move
 * the first visible row and stop automatic positioning.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ItineraryScreen extends Canvas implements Runnable, CommandListener {

    public ItineraryCanvas	controller = null;
    public Display display = null;
    public MHDMidlet midlet = null;		//< controlling midlet class
    public LoadingScreen loadingScreen = null;	//< application data holder
    public PathFinderCanvas owner = null;
    /**
     * Pool of maxEntries records, allocated on the first loadPath and reused by later ones; only
     * the first entryCount are valid.
     */
    public StationTime entries [] = null;
    /**
     * Upper bound on itinerary rows; every station of every connection gets its own record, so a
     * transfer station takes two.
     */
    public final short maxEntries = 255;
    public Path path;
    public byte direction;
    public Font plainFont, boldFont;		//< non bold font, bold font
    public Command backCommand = null;		// Go back to previous screen
    public Command miniCommand = null;		// Run in mini window
    public byte dayType;
    public byte fallbackDayType;

    /**
     * Counts animation steps, not pixels; drawScrollingText turns it into a character offset
     * modulo each text's length plus four.
     */
    public short scrollOffset;     //< vertical offset for scrolling
    public long lastScrollTime;    //< last scroll time
    /**
     * Minimum milliseconds between scrollOffset steps in run; with 200 a long name moves by about
     * five characters a second.
     */
    public int	scrollDelay = 200;	//< scroll delay
    public boolean colonVisible = true;
    public long lastClockUpdate;       //< last clock update timestamp
    public long lastBlinkTime;         //< blink colons when clock is changing

    /**
     * Current time with hourCorrection applied, set by updateTime from run(); run also recomputes
     * the current entry on every cycle.
     */
    public byte hour, minute;
    public final byte marginX = 5;
    public final byte marginY = 18;
    /**
     * Set by updateCurrentIndex to the first entry not earlier than hour:minute, or to the last
     * entry when all of them are earlier.
     */
    public short currentIndex; //< currently highlighted itinerary entry
    /**
     * First entry drawn by paint; kept three rows above currentIndex unless userScrolled is set.
     */
    public short scrollTop; //< entry on the top
    public short entryCount; //< number of itinerary entries
    /**
     * Set by the UP and DOWN keys so that updateCurrentIndex stops moving scrollTop; loadPath
     * clears it for each new path.
     */
    public boolean userScrolled = false;

    /**
     * Takes the display, the midlet and the station data from the ItineraryCanvas's pathFinder;
     * that canvas is where the Back command returns to.
     */
    public ItineraryScreen(ItineraryCanvas main ) {
        controller = main;
        display = main.pathFinder.display;
        midlet = main.pathFinder.midlet;
        loadingScreen = main.stationData;
        owner = controller.pathFinder;

        plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

        backCommand = new Command("Zpet",Command.BACK,1);
        miniCommand = new Command ("Mini", Command.ITEM,1);

        addCommand(backCommand);
        addCommand(miniCommand);
        setCommandListener(this);

    }



    /**
     * Returns 0 when the itinerary was built and -1 when building failed; dir selects which buffer
     * value of each connection is added to its departure time, and -1 adds none.
     */
    public byte loadPath(Path p, byte dir){
        this.path = p;
        this.direction = dir;

        if (entries == null) {
            entries = new StationTime[maxEntries];
            if (entries == null)
                return -1;
            for (short i = 0; i< maxEntries; i++){
                this.entries[i] = new StationTime();
                if (this.entries[i] ==null)
                    return -1;
            }
        }

        // Departures are looked up for the path finder's current day type first, and switch to its
        // next-day type once a search runs past the last departure of the day.
        dayType = controller.pathFinder.dayOfWeek;
        fallbackDayType = controller.pathFinder.nextDayOfWeek;
        if ( buildEntries()!= 0){
            MHDMidlet.debugLog("fillItineraryElements failed");
            return -1;
        }
        // A new path starts with automatic positioning again, so the current entry is placed near
        // the top.
        userScrolled = false;
        updateCurrentIndex();
        return 0;
    }

    /**
     * Back returns to the ItineraryCanvas; Mini records this screen in MHDMidlet.startScreen and
     * passes null to setCurrent, which under MIDP asks for the application to be moved to the
     * background.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == backCommand){
            display.setCurrent(controller);
        }

        if (c == miniCommand){
            MHDMidlet.startScreen = this;
            owner.display.setCurrent(null); // switch to another widget
        }
    }


    /**
     * Fills entries[0..entryCount) and returns 0, or returns -1 when a segment fails to load or
     * the start or end station is not on it. The first record of a connection carries the segment
     * index and the departure time. The other records have lineIndex -1 and a time advanced by
     * minute offsets, then moved to the next timetable departure at that station. timeOffset
     * becomes 1440 once a search rolls to the next day and stays so for later connections.
     */
    private byte buildEntries(){
        short entryIdx = 0;
        LinkEntry line = null;
        byte day = dayType;
        int timeOffset = 0;
        final int dayMinutes=24*60;
        short nextDeparture;

        MHDMidlet.debugLog("--fillItineraryElements--");
        byte[] tmpTimes;
        // Scratch buffer reused for each station's timetable, filled by loadTimes and searched by
        // findNextTime.
        tmpTimes = new byte[192];
        if (tmpTimes == null) {
            MHDMidlet.debugLog("can't alloc memory for m_times");
            return -1;
        }

        short startStation = path.startStation;

        byte iStart;
        short actTime;
        MHDMidlet.debugLog("startStation: "+startStation);

        for(byte connIdx = 0; connIdx < path.connectionCount; connIdx++){
            MHDMidlet.debugLog("Connect: "+connIdx);
            // The connection's sequence indexes LoadingScreen.segments; each segment must load
            // before its records are read.
            line = loadingScreen.getSegment(path.connections[connIdx].sequence);
            if (0 != line.load())
                return -1;

            // find start station idx on the line
            for (iStart = 0; iStart < line.recordCount; iStart++)
                if (line.records[iStart].stationCode == startStation) {
                    break;
                }
            // The search loop leaves iStart equal to recordCount when the start station is absent.
            if (iStart >= line.recordCount) {
                MHDMidlet.debugLog("can't find start station: "+iStart+"/"+line.recordCount);
                return -1;
            }

            // find end station
            byte iEnd;
            MHDMidlet.debugLog("istartStation: "+iStart);
            // The end station is searched only after the start, so the segment's records must run
            // from the start station toward the end station.
            for( iEnd = (byte)(iStart+1); iEnd < line.recordCount; iEnd++)
                if (line.records[iEnd].stationCode == path.connections[connIdx].endStation) {
                    break;
                }
            if (iEnd >= line.recordCount || iEnd < iStart) {
                MHDMidlet.debugLog("can't find endStation "+iEnd+"/"+line.recordCount);
                return -1;
            }

            // get departure time
            actTime = (short)(path.connections[connIdx].timeOffset + timeOffset);
            // Departure is the connection's timeOffset plus any day shift already taken; e.g. 1430
            // after an earlier roll to the next day gives 2870, which is stored as 1430.
            if (direction != -1)
                actTime += (path.connections[connIdx].buffer[direction]);

            MHDMidlet.debugLog("actTime: "+actTime/60+":"+actTime%60);

            // add all stations on the line
            for (byte st = iStart; st <= iEnd; st++) {
                // Only the first station of a connection stores the segment index, which makes
                // paint print a line header there; a transfer station thus shows once as arrival
                // and once as departure.
                if (st == iStart) {
                    entries[entryIdx].stationIndex  = line.records[st].stationCode;
                    entries[entryIdx].lineIndex     = path.connections[connIdx].sequence;
                    entries[entryIdx].time = (short)(actTime%dayMinutes);
                }
                else{
                    entries[entryIdx].lineIndex = -1;
                    entries[entryIdx].stationIndex = line.records[st].stationCode;
                    // Travel time between neighbouring stations is the difference of their minute
                    // offsets from the line start; e.g. offsets 4 and 7 add 3 minutes.
                    actTime += (line.records[st].minuteOffset - line.records[st-1].minuteOffset);
                    entries[entryIdx].time = (short)(actTime%dayMinutes);
                    // No timetable is looked up at the last station of the line, so the arrival
                    // time, wrapped into 0..1439, stands there.
                    if (st != (line.recordCount-1)) {
                        // get next departure time
                        line.loadTimes(st, day, tmpTimes );

                        // find nearest departure
                        if (timeOffset ==0)
                            nextDeparture = (line.findNextTime((short)(actTime-1),tmpTimes,(byte)0));
                        else
                            nextDeparture = (line.findNextTime((short)((actTime-1)%dayMinutes),tmpTimes,(byte)0));
                        if (nextDeparture==-1) {
                            // nothing left today, continue with the next day's times
                            if (timeOffset ==0 && fallbackDayType!=dayType) {
                                // The fallback day's times are reloaded and searched from minute
                                // 0, and a timeOffset of 1440 keeps actTime growing past midnight;
                                // e.g. an arrival at 1430 finds no departure, the next day's first
                                // departure at 310 gives actTime 1750, and 310 is stored.
                                day = fallbackDayType;
                                timeOffset = dayMinutes;
                                if (-1 == line.loadTimes(st, day, tmpTimes )) {
                                    MHDMidlet.debugLog("failed to load times");
                                }else{
                                    nextDeparture = line.findNextTime((short)0,tmpTimes,(byte)0);
                                }
                            }
                            else if (timeOffset ==0){
                                // When both day types are the same, the buffer already holds this
                                // station's times, so only the search from minute 0 is repeated.
                                day = fallbackDayType;
                                timeOffset = dayMinutes;
                                nextDeparture = line.findNextTime((short)0,tmpTimes,(byte)0);
                            }
                        }

                        // When no departure is found, actTime keeps the arrival estimate taken
                        // from the minute offsets.
                        if (nextDeparture != -1) {
                            MHDMidlet.debugLog("next time found: "+nextDeparture/60+":"+nextDeparture%60);
                            actTime = (short)(nextDeparture + timeOffset );
                        }
                        entries[entryIdx].time = (short)(actTime%dayMinutes);
                    }
                }
                entryIdx++;
            } // full segment added
            // The next connection starts at the station where this one ended.
            startStation = path.connections[connIdx].endStation;
        }
        entryCount = entryIdx;
        for(short i = 0; i< entryIdx; i ++){
            if (entries[i].lineIndex!=-1)
                MHDMidlet.debugLog("prestup na linku: "+loadingScreen.getSegmentLinkName(entries[i].lineIndex));
            MHDMidlet.debugLog(i+": "+loadingScreen.getStationName(entries[i].stationIndex)+" time: "+entries[i].time/60+":"+entries[i].time%60 );
        }

        return 0;
    }

    /**
     * Locate itinerary entry which is next in time and store its index.
     */
    private void updateCurrentIndex() {
        // Times are compared in minutes since midnight; e.g. at 14:05 (845), of entries at 840 and
        // 850 the one at 850 becomes current.
        currentIndex = 0;
        while (currentIndex < entryCount && entries[currentIndex].time < hour*60+minute) {
            ++currentIndex;
        }

        // When all entries are past, the last one stays current; with no entries the index becomes
        // -1, which matches no drawn row.
        if (currentIndex >= entryCount) {
            currentIndex = (short)(entryCount - 1);
        }

        // update scrolling
        if (!userScrolled) {
            // Puts the current entry on the fourth row so that three earlier stations stay
            // visible; e.g. current entry 2 gives -1, which is clamped to 0.
            scrollTop = (short)(currentIndex - 3);
            if (scrollTop < 0) {
                scrollTop = 0;
            }
        }
    }

    /**
     * Paint the canvas
     *
     * @param g graphics object
     */
    public void paint(Graphics g) {
        // The blue fill shows around the background image wherever the image is smaller than the
        // screen.
        g.setColor(0x0000ff);
        g.fillRect(0,0,getWidth(), getHeight());

        g.drawImage(LoadingScreen.backgroundImage, getWidth()/2, getHeight()/2, Graphics.VCENTER|Graphics.HCENTER);

        drawClock(g);

        // The box spans the width less marginX on each side and starts marginY down, below the
        // clock row.
        final short boxWidth = (short) (getWidth() - 2*marginX);
        final short boxHeight = (short) (getHeight() - marginY - 5);

        drawBox(g, marginX, marginY, boxWidth, boxHeight);
        // Clipping to the box cuts off a row that only partly fits at the bottom.
        g.setClip(marginX, marginY, boxWidth, boxHeight);

        short y = (short)(marginY + 1);
        short entryIndex = scrollTop;
        // Rows are drawn until y passes the bottom of the box or the entries run out; an entry
        // that starts a line takes two rows.
        for (byte item = 0; y < marginY + boxHeight && entryIndex < entryCount; ++item) {
            g.setColor(0x000000);

            // A line header shows the line name and, as the direction, the name of the last
            // station in the segment's records.
            if (entries[entryIndex].lineIndex!=-1){
                g.setFont(boldFont);
                LinkEntry line = loadingScreen.getSegment(entries[entryIndex].lineIndex);
                String sLine = "linka: " + loadingScreen.getSegmentLinkName(entries[entryIndex].lineIndex) + " smer: ";
                g.drawString(sLine , 7 , y, Graphics.TOP|Graphics.LEFT);
                drawScrollingText(g,loadingScreen.getStationName(line.records[line.recordCount-1].stationCode), 7 + boldFont.stringWidth(sLine),y,(boxWidth-marginX-4-boldFont.stringWidth(sLine)), boldFont, Graphics.LEFT, Graphics.TOP, true);
                y+= g.getFont().getHeight() + 2;
            }

            g.setFont(plainFont);
            // Formats the time as H:MM, padding minutes below 10; e.g. 545 becomes 9:05.
            String time = ""+entries[entryIndex].time/60 + ":";
            if (entries[entryIndex].time%60 < 10)
                time += "0";
            time += entries[entryIndex].time%60;
            g.drawString(time, getWidth()-marginX-2 ,y ,Graphics.TOP|Graphics.RIGHT);
            // The station name gets the box width less the time string, so it scrolls instead of
            // running under the time.
            drawScrollingText(g,loadingScreen.getStationName(entries[entryIndex].stationIndex), 7, y,(boxWidth-3-plainFont.stringWidth(time)), plainFont, Graphics.LEFT, Graphics.TOP, true);
            y += g.getFont().getHeight() + 2;
            // The red marker goes below the current entry and adds one pixel to the row height.
            if (entryIndex == currentIndex) {
                // red line
                g.setColor(0xff0000);
                g.drawLine(marginX+1, y, getWidth()-marginX-1, y);
                ++y;
            }
            ++entryIndex;
        }
        // get this.run() called to update the clock and scrolling
        display.callSerially(this);
    }

    /**
     * Draw scrolling string (only if longer than specified width).
     *
     * @param g graphics context
     * @param text text to draw
     * @param x x coordinate
     * @param y y coordinate
     * @param width maximum width
     * @param font text font
     * @param horizontalAlign horizontal text alignment
     * @param verticalAlign vertical text alignment
     * @param scroll whether a long text scrolls
     */
    public void drawScrollingText(Graphics g, String text, int x, int y,
    final int width, Font font, int horizontalAlign, int verticalAlign, boolean scroll) {
        // The caller's clip is saved so it can be restored after scrolling narrows it to the text
        // width.
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();

        g.setFont(font);

        // Only text at least as wide as width counts as long; shorter text keeps the caller's
        // alignment.
        if (font.stringWidth(text) < width) {
            // string is short
            g.drawString(text, x, y, horizontalAlign | verticalAlign);
        } else {
            // string is long
            if (!scroll) {
                // no scrolling -> draw only part of the text
                g.drawString(text, x, y, Graphics.LEFT | verticalAlign);
            } else {
                // scrolling
                final int spaces = 4;
                // Scrolling moves by whole characters over a cycle of the text length plus four
                // steps; e.g. 11 steps for a 7-character name.
                short offset = (short)(scrollOffset%(text.length()+spaces));
                // The horizontal clip is the text's own width, while the vertical limits stay
                // those of the caller.
                g.setClip(x, clipY, width, clipHeight);
                if (offset > text.length()+spaces)
                    offset = 0;
                // For a 7-character name, offsets 0..5 draw the text from that character with a
                // second full copy 20 px after it, 6 and 7 slide the whole text in at x+30 and
                // x+20, and 8..10 rest it at x.
                if (offset < text.length()-1){
                    String part = text.substring(offset);
                    g.drawString(part, x,  y, Graphics.LEFT | verticalAlign);
                    g.drawString(text, x+(font.stringWidth(part))+20,  y, Graphics.LEFT | verticalAlign);
                }else if (offset<text.length()+1){
                    g.drawString(text, x+20-(10*(offset-text.length())), y, Graphics.LEFT | verticalAlign);
                }else{
                    g.drawString(text, x, y, Graphics.LEFT | verticalAlign);
                }
            }
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public void drawBox(Graphics g, int x, int y, int w, int h) {
        final int border = 2; // border size

        g.setColor(0xbce9e9);
        int c = g.getColor();

        // draw red border
        g.setColor(0xff0000);
        // The red rectangle is filled border pixels larger on every side, so the inner fill leaves
        // only a red frame.
        g.fillRect(x-border, y-border, w+2*border, h+2*border);
        // draw the rest
        g.setColor(c);
        g.fillRect(x, y, w, h);

        g.setColor(0x000000);
        // Black outlines are drawn around both the inner area and the outer frame.
        g.drawRect(x, y, w, h);
        g.drawRect(x-border, y-border, w+2*border, h+2*border);
    }

    private void drawClock(Graphics g) {
        short padding = 2;

        // The clock is drawn right to left from the screen edge: minutes, then the colon, then the
        // hour.
        short clockX = (short)(getWidth() - padding);
        g.setFont(boldFont);

        g.setColor(0x000000);
        String sMin;
        // Minutes are zero-padded and the hour is not; e.g. hour 9, minute 5 shows 9:05.
        if (minute < 10)
            sMin = "0"+minute;
        else
            sMin = ""+minute;
        g.drawString(sMin,clockX,1,Graphics.TOP|Graphics.RIGHT);
        clockX-= (boldFont.stringWidth(sMin)+1);
        if (colonVisible)
            g.drawString(":",clockX,1,Graphics.TOP|Graphics.RIGHT);

        // Space for the colon is kept even while it is hidden, so the hour does not jump during
        // blinking.
        clockX-= (boldFont.stringWidth(":")+2);
        g.drawString(""+hour,clockX,1,Graphics.TOP|Graphics.RIGHT);

    }

    public void keyPressed(int code){
        final int action = getGameAction(code);
        // getGameAction returns 0 for keys that have no game action.
        if (action == 0) {
            // no action required for this key
            return;
        }

        // Only UP and DOWN move the list; any other game action just refreshes the current entry
        // and repaints.
        switch (action) {
            case Canvas.UP:
                --scrollTop;
                userScrolled = true;
                break;

            case Canvas.DOWN:
                ++scrollTop;
                userScrolled = true;
                break;
        }

        // Keeps scrollTop within 0..entryCount-1.
        if (scrollTop < 0) {
            scrollTop = 0;
        }
        if (scrollTop >= entryCount) {
            scrollTop = (short)(entryCount - 1);
        }

        updateCurrentIndex();
        repaint();
    }

    /**
     * Update hour and minute values with current time.
     */
    public void updateTime() {
        Date d = new Date();
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeZone(TimeZone.getDefault());
        d.setTime(System.currentTimeMillis());
        calendar.setTime(d);

        // hourCorrection is added and the hour wrapped into 0..23.
        hour = (byte)((calendar.get(Calendar.HOUR_OF_DAY)+owner.midlet.settings.hourCorrection+24)%24);
        minute = (byte)calendar.get(Calendar.MINUTE);
    }

    /**
     * Thread method used to update clock and animate scrolling.
     */
    public void run() {
        final long time = System.currentTimeMillis();

        // lastClockUpdate starts at 0, so the first run reads the clock at once.
        if (time - lastClockUpdate >= 5000) {
        // update clock (every five seconds)
            updateTime();
            lastClockUpdate = time;
        }
        if (time - lastBlinkTime > 1000){
            // blink colons
            colonVisible = !colonVisible;
            lastBlinkTime = time;
        }

        if (time - lastScrollTime > scrollDelay) {
            // scroll text (every scrollDelay ms)
            // wraps to 0 before the short overflows, so the offset never turns negative
            scrollOffset = (short)((scrollOffset+1) & Short.MAX_VALUE);
            lastScrollTime = time;
        }
        // Recomputing on each cycle moves the red marker as the clock passes entry times.
        updateCurrentIndex();

        // request repaint
        repaint();

        // sleep for while to not use up processor time
        try {
            // callSerially serializes run with painting and input events, so this pause delays
            // both and limits the cycle to about one per 40 ms plus drawing time.
            Thread.sleep(40);
        }
        catch (InterruptedException e) {
            // ignore
        }
    }
}//end class ItineraryScreen
