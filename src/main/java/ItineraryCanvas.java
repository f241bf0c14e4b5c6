/*
 * Shows the path finder's route results as a vertical list of framed boxes, one per route, under a
 * blinking clock. Each box lists the route's stops, link names and departure and arrival times.
 * paint draws from the selected route downward until the screen or the result list runs out, then
 * queues run through callSerially. run advances the clock, colon blink and name-scroll tick and
 * calls repaint, so paint and run keep each other going; paint returns before queuing run when
 * there are no sorted results. Commands go back to the main screen, hide the display, switch
 * between sorted and all raw results, or open the selected route in an ItineraryScreen.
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

// Lists the found routes with their stops and times, with a clock in the top corner
public class ItineraryCanvas extends Canvas implements Runnable, CommandListener {	
	/**
	 * Supplies the display plus the result arrays resultPaths, resultOrder, sortedCount and
	 * rawResultCount that paint and the commands read.
	 */
	public PathFinderCanvas pathFinder = null;
	public LoadingScreen stationData = null;
	/**
	 * Created on the first Detail command and reused afterwards, each time loaded with the newly
	 * selected route.
	 */
	public ItineraryScreen itineraryViewer = null;
	public Command backCommand = null;
	public Command miniCommand = null;
	public Command allCommand = null;
	public Command detailCommand = null;
	
	public Font normalFont, boldFont;
	
	/**
	 * Set back to 0 by resetScroll and advanced by run, at most once per scrollInterval;
	 * drawClippedText uses it to pick each long name's scroll position.
	 */
	public short scrollTick;
	public long lastScrollTime;
	/**
	 * In milliseconds. With 200 ms per tick, a 10-character name's 14-tick cycle takes at least
	 * 2.8 s.
	 */
	public int scrollInterval = 200;
	
	/**
	 * Index into resultOrder of the highlighted route, which is also the first one drawn, so
	 * routes above it are scrolled off the top.
	 */
	public short selectedIndex;
	/**
	 * When true the list and the key wrapping run up to rawResultCount, otherwise up to
	 * sortedCount.
	 */
	public boolean showAll;
		
	public boolean colonVisible = true;
	public long lastClockUpdate;
	public long lastBlinkTime;
	public byte hour, minute;
	
	public ItineraryCanvas( PathFinderCanvas _pathFinder, LoadingScreen _stationData ) {

		pathFinder = _pathFinder;
		stationData = _stationData;
		itineraryViewer = null;

		backCommand = new Command( "Zpet", Command.BACK, 3 );
		miniCommand = new Command( "Mini", Command.ITEM, 1 );
		allCommand = new Command( "Vse", Command.ITEM, 1 );
		detailCommand = new Command( "Detail", Command.ITEM, 1 );

		normalFont = Font.getFont( Font.FACE_SYSTEM,
				Font.STYLE_PLAIN, Font.SIZE_SMALL );
		boldFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL );

		selectedIndex = 0;
		showAll = false;
		
		addCommand( backCommand );
		addCommand( miniCommand );
		addCommand( allCommand );
		addCommand( detailCommand );
		setCommandListener( this );
		
		// With zero timestamps, the first run sees more than 5000 ms elapsed, so it reads the
		// clock and toggles the colon at once.
		lastClockUpdate = 0;
		lastBlinkTime = 0;
	}
	
	public void resetSelection() {
		selectedIndex = 0;
	}

	/**
	 * The four checks are independent, and each compares against the Command objects created in
	 * the constructor.
	 */
	public void commandAction( Command _cmd, Displayable _scr ) {

		if ( _cmd == backCommand ) 
		{
			// refresh the main screen and get back to it
			pathFinder.midlet.mainScreen.updateClock();
			pathFinder.display.setCurrent( pathFinder.midlet.mainScreen );

		}

		if ( _cmd == miniCommand ) 
		{
			// remember this screen in the midlet and hide the display
			MHDMidlet.startScreen = this;
			// Setting a null displayable asks the device to move the application to the
			// background; startScreen keeps this canvas for later use.
			pathFinder.display.setCurrent( null );
		}

		if ( _cmd == allCommand ) 
		{
			showAll = !showAll;
			// Going back to sorted results resets the selection, because an index into the raw
			// list may lie beyond sortedCount.
			if ( !showAll ) 
				selectedIndex = 0;

			repaint();
		}

		if ( _cmd == detailCommand ) {
			MHDMidlet.debugLog( "m_cmdDrawItinerary selected" );

			// With nothing found there is no route to show, and resultOrder may hold an earlier search.
			if ( pathFinder.sortedCount == 0 )
				return;

			if ( itineraryViewer == null ) {
				itineraryViewer = new ItineraryScreen( this );

				if ( itineraryViewer == null ) {
					MHDMidlet.debugLog( "Can't allocate MHDPathItineraryViewer" );
					return;
				}
			}

			// selectedIndex picks the entry in resultOrder, whose pathIndex picks the Path and
			// whose direction is passed along; a non-zero return leaves this screen showing.
			if ( 0 != itineraryViewer.loadPath( pathFinder.resultPaths[pathFinder.resultOrder[selectedIndex].pathIndex], 
					pathFinder.resultOrder[selectedIndex].direction) ) {
				MHDMidlet.debugLog( "m_iViewer.init failed" );
				return;
			}

			pathFinder.display.setCurrent( itineraryViewer );

		}

	}

	public void paint( Graphics g ) {
		g.setColor( 0, 0, 255 );
		g.fillRect( 0, 0, getWidth(), getHeight() );
		g.drawImage( LoadingScreen.backgroundImage, getWidth() / 2,
				getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER );

		if ( pathFinder.sortedCount == 0 ) 
		{
			g.setColor( 255, 0, 0 );
			// The red is read back as a packed int, because drawFramedBox takes its content colour
			// in that form.
			int tmpColor = g.getColor();

			drawFramedBox( g, ":-(", 3, 15,
						getWidth() - 6, boldFont.getHeight(), tmpColor, true );
			
			// Drawn at the same y as the box, so the message sits inside the red box under the
			// ":-(" header tab.
			g.drawString( "nic nenalezeno", 4, 15, Graphics.TOP
						| Graphics.LEFT );
			return;
		}

		// Starting at 15 leaves room for the clock at y 1 and for the first box's header tab,
		// which is drawn above the box top.
		short yPos = 15;
		short i = selectedIndex;
		Path tmpPath;
		byte direction;
		
		drawHeader( g );
		
		short iterationCountLimit = showAll ? pathFinder.rawResultCount : pathFinder.sortedCount;
		// Boxes are drawn until one starts below the screen bottom or the entries run out; a box
		// may be only partly visible.
		for ( ; yPos < getHeight() && i < iterationCountLimit; i++ ) 
		{
			int tmpColor;

			tmpPath = pathFinder.resultPaths[pathFinder.resultOrder[i].pathIndex];
			direction = pathFinder.resultOrder[i].direction;

			// Status 0 gets a pink fill even when selected; the selected route still gets the red
			// frame, because the selected flag is passed separately.
			if ( pathFinder.resultOrder[i].status == 0 ) {
				g.setColor( 255, 100, 100 );
				tmpColor = g.getColor();
			} else {
				if ( i == selectedIndex ) {
					g.setColor( 100, 255, 100 );
					tmpColor = g.getColor();
				} else {
					g.setColor( 200, 200, 200 );
					tmpColor = g.getColor();
				}
			}

			// Adds 20 px between boxes for the next header tab and the 2 px frame. Example: a
			// 3-connection route with 13 px font rows is 4 × 14 = 56 px high, so the next box
			// starts 76 px lower.
			yPos = (short)(paintItinerary( g, 3, yPos, getWidth() - 6, tmpColor, tmpPath, direction, i, iterationCountLimit, i == selectedIndex ) + 20);
		}
		// Queues run to execute after the pending paint, which keeps the clock and scroll
		// animation going.
		pathFinder.display.callSerially( this );
	}

	/**
	 * Draws one route in a framed box, a row per stop with its link and times.
	 * Returns the y position below the last row.
	 */
	private short paintItinerary( Graphics g, int x, int y, int maxWidth,
			int color, Path _path, byte _direction, short index, short totalPathCount, boolean selected ) {

		byte i;
		short currYPos = (short)y;
		// Columns from the right: link names right-aligned at maxWidth - 1, departure times
		// right-aligned at minutesX one "(MMM)" width further left, and arrival times at hoursX
		// one "00:00" width plus 4 px further left again.
		short minutesX = (short)(x + maxWidth - 1 - boldFont
				.stringWidth( "(MMM)" ) - 2);
		short hoursX = (short)(minutesX - 2 - 2 - normalFont
				.stringWidth( "00:00" ));
		// Width left for station names, so they stop before the arrival-time column.
		short stationNameLimitX = (short)(hoursX - normalFont
				.stringWidth( "00:00" ) - 1 - x);
		byte firstStopHrs, firstStopMins, lastStopHrs, lastStopMins;
		short duration;
		String tmpStr;
	
		// Resets any clip left by the previous box, so this box's frame and header tab can draw
		// outside the previous box's area.
		g.setClip( 0, 0, getWidth(), getHeight());
		
		// Direction -1 means plain time offsets; any other value adds buffer[direction] to each
		// offset. Example: first offset 480 with buffer 5 departs at 485; last offset 500, buffer
		// 5 and travel 12 arrives at 517, so the duration is 32.
		if ( _direction == -1 )
			duration = (short)((_path.connections[_path.connectionCount - 1].timeOffset + _path.connections[_path.connectionCount - 1].travelTime) 
					- (_path.connections[0].timeOffset));
		else 
			duration = (short)((_path.connections[_path.connectionCount - 1].timeOffset 
					+ _path.connections[_path.connectionCount - 1].buffer[_direction] 
					+_path.connections[_path.connectionCount - 1].travelTime) 
					- ( _path.connections[0].timeOffset + _path.connections[0].buffer[_direction] ));		
		
		// One row for the start station plus one per connection end, each one font height plus 1
		// px.
		short boxHeight = (short)( ( _path.connectionCount + 1 ) * (normalFont.getHeight() + 1) ) ;
		// The header shows a 1-based position, for example "doba: 32m 2/7".
		drawFramedBox( g, "doba: " + duration + "m " + ( index + 1 ) + "/" + totalPathCount, 
				x, y, getWidth() - (2 * x), boxHeight, color, selected );
		currYPos++;
		
		// Clips to the box so long names and times cannot spill into neighbouring boxes.
		g.setClip( x, y, maxWidth, boxHeight  );	
		g.setColor( 0, 0, 0 );
		g.setFont( normalFont);
		
		// Row -1 is the start station, rows 0 to count - 2 are transfer stops, and the last row is
		// the final station.
		for ( i = -1; i < _path.connectionCount; i++ ) 
		{
			if ( i == -1 ) 
			{
				tmpStr = stationData.getStationName( _path.startStation );
				
				g.setFont( normalFont);
				drawClippedText( g, tmpStr, x + 2, currYPos, stationNameLimitX, normalFont, Graphics.LEFT, Graphics.TOP, true );				
				tmpStr = "(" + stationData.getSegmentLinkName( _path.connections[0].sequence )
						+ ")";		
				g.setFont( boldFont );
				g.drawString( tmpStr, maxWidth - 1, currYPos, Graphics.TOP
							| Graphics.RIGHT );
								
				if (_direction == -1)
				{
					firstStopHrs =(byte)((_path.connections[0].timeOffset) / 60);
					firstStopMins = (byte)((_path.connections[0].timeOffset) % 60);
				}
				else
				{
					firstStopHrs =(byte)((_path.connections[0].timeOffset + _path.connections[0].buffer[_direction]) / 60);
					firstStopMins = (byte)((_path.connections[0].timeOffset + _path.connections[0].buffer[_direction]) % 60);
				}

				// Offsets are minutes and may pass midnight. Example: 1510 minutes gives 25 h,
				// shown as 1:10.
				firstStopHrs = (byte)((firstStopHrs) % 24);
				tmpStr = "" + firstStopHrs;

				// Minutes are zero-padded but hours are not, so 8:05 stays short.
				if ( firstStopMins < 10 )
					tmpStr = tmpStr + ":0" + (firstStopMins);
				else
					tmpStr = tmpStr + ":" + (firstStopMins);
								
				g.setFont( normalFont );
				g.drawString( tmpStr, minutesX, currYPos, Graphics.TOP
							| Graphics.RIGHT );
			} 
			else if ( i < _path.connectionCount - 1 ) 
			{
				// A transfer row names the end station of connection i, shows the link and
				// departure time of connection i + 1, and shows the arrival of connection i in the
				// hoursX column.
				tmpStr = stationData.getStationName( _path.connections[i].endStation );	
				
				g.setFont( normalFont);
				drawClippedText( g, tmpStr, x + 2, currYPos, stationNameLimitX, normalFont, Graphics.LEFT, Graphics.TOP, true );
				tmpStr = "(" + stationData.getSegmentLinkName( _path.connections[i+1].sequence )
						+ ")";		
				g.setFont( boldFont );
				g.drawString( tmpStr, maxWidth - 1, currYPos, Graphics.TOP
							| Graphics.RIGHT );
				
				if (_direction == -1)
				{
					firstStopHrs =(byte)((_path.connections[i+1].timeOffset) / 60);
					firstStopMins = (byte)((_path.connections[i+1].timeOffset) % 60);
				}
				else
				{
					firstStopHrs =(byte)((_path.connections[i+1].timeOffset + _path.connections[i+1].buffer[_direction]) / 60);
					firstStopMins = (byte)((_path.connections[i+1].timeOffset + _path.connections[i+1].buffer[_direction]) % 60);
				}

				firstStopHrs = (byte)((firstStopHrs) % 24);
				tmpStr = "" + firstStopHrs;

				if ( firstStopMins < 10 )
					tmpStr = tmpStr + ":0" + (firstStopMins);
				else
					tmpStr = tmpStr + ":" + (firstStopMins);
				
				g.setFont( normalFont );
				g.drawString( tmpStr, minutesX, currYPos, Graphics.TOP
							| Graphics.RIGHT );
				
				if (_direction == -1)
				{
					firstStopHrs =(byte)((_path.connections[i].timeOffset + _path.connections[i].travelTime) / 60);
					firstStopMins = (byte)((_path.connections[i].timeOffset + _path.connections[i].travelTime) % 60);
				}
				else
				{
					firstStopHrs =(byte)((_path.connections[i].timeOffset + _path.connections[i].buffer[_direction] + _path.connections[i].travelTime) / 60);
					firstStopMins = (byte)((_path.connections[i].timeOffset + _path.connections[i].buffer[_direction] + _path.connections[i].travelTime) % 60);
				}

				firstStopHrs = (byte)((firstStopHrs) % 24);
				tmpStr = "" + firstStopHrs;

				if ( firstStopMins < 10 )
					tmpStr = tmpStr + ":0" + (firstStopMins);
				else
					tmpStr = tmpStr + ":" + (firstStopMins);
								
				g.setFont( normalFont );
				g.drawString( tmpStr, hoursX, currYPos, Graphics.TOP
							| Graphics.RIGHT );					
			} 
			else 
			{
				// The final row has no outgoing link, so only the arrival time is shown.
				tmpStr = stationData.getStationName( _path.connections[i].endStation );
	
				g.setFont( normalFont);			
				drawClippedText( g, tmpStr, x + 2, currYPos, stationNameLimitX, normalFont, Graphics.LEFT, Graphics.TOP, true );
								
				if (_direction == -1)
				{
					lastStopHrs =(byte)((_path.connections[i].timeOffset + _path.connections[i].travelTime) / 60);
					lastStopMins = (byte)((_path.connections[i].timeOffset + _path.connections[i].travelTime) % 60);
				}
				else
				{
					lastStopHrs =(byte)((_path.connections[i].timeOffset + _path.connections[i].buffer[_direction] + _path.connections[i].travelTime) / 60);
					lastStopMins = (byte)((_path.connections[i].timeOffset + _path.connections[i].buffer[_direction] + _path.connections[i].travelTime) % 60);
				}

				lastStopHrs = (byte)((lastStopHrs) % 24);
				tmpStr = "" + lastStopHrs;

				if ( lastStopMins < 10 )
					tmpStr = tmpStr + ":0" + (lastStopMins);
				else
					tmpStr = tmpStr + ":" + (lastStopMins);
								
				g.setFont( normalFont );
				g.drawString( tmpStr, hoursX, currYPos, Graphics.TOP
							| Graphics.RIGHT );
							}
			currYPos += (normalFont.getHeight() + 1);
		}
		
		return currYPos;
	}

	/**
	 * Draws text limited to maxWidth. Text that does not fit is scrolled
	 * by the current scroll tick when direction is true, else drawn left
	 * aligned and cut by the clip.
	 */
	public void drawClippedText( Graphics g, String stationName, int x, int y,
			int maxWidth, Font font, int anchor, int vAnchor, boolean direction ) {
		// The caller's clip is saved here and put back at the end, since the scroll branch
		// replaces it.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		short scrollWidth;

		g.setFont( font );
		// The fit test is strict, so a name exactly maxWidth wide still scrolls.
		if ( font.stringWidth( stationName ) < maxWidth ) 
		{
			g.drawString( stationName, x, y, anchor | vAnchor );
		} 
		else 
		{
			if ( !direction ) 
			{
				g.drawString( stationName, x, y, Graphics.LEFT | vAnchor );
			}
			 else 
			 {		
				// A name cycles every length + 4 ticks. Example: a 10-character name cycles every
				// 14 ticks. Ticks 0 to 8 cut leading characters and draw a second copy 20 px after
				// the tail. On ticks 9 and 10 of each cycle the name is drawn 30 and 20 px right,
				// then it holds still at x for the rest of the cycle.
				scrollWidth = (short)(scrollTick % (stationName.length() + 4));
				// setClip replaces the clip rather than intersecting it. The horizontal bounds
				// become the name field, and the vertical bounds stay those of the saved clip.
				g.setClip( x, clipY, maxWidth, clipHeight );

				if ( scrollWidth > stationName.length() + 4 )
					scrollWidth = 0;

				if ( scrollWidth < stationName.length() - 1 ) 
				{										
					String tmpStr = stationName.substring( scrollWidth );										
					 g.drawString( tmpStr, x, y, Graphics.LEFT | vAnchor );
					 
					 g.drawString( stationName, x + font.stringWidth( tmpStr ) + 20, y, Graphics.LEFT | vAnchor );
				} 
				else 
				{
					if (scrollWidth < stationName.length() + 1)
						g.drawString( stationName, x + 20 - (10 * (scrollWidth - stationName.length()) ) , y, Graphics.LEFT | vAnchor );
					else
						g.drawString( stationName, x, y, Graphics.LEFT | vAnchor );
				}			
			}
		}

		g.setClip( clipX, clipY, clipWidth, clipHeight );
	}
		
		/**
		 * Draws a frame 2 px wider on each side in red or grey, a content rectangle in
		 * contentColor, black outlines, and a header tab that sits above y and is labelled in the
		 * bold font.
		 */
		public void drawFramedBox(Graphics g, String header, int x, int y, int width, int height, int contentColor, boolean highlight)
		{
			int originalColor, framePadding = 2, headerX = 10;
			originalColor = contentColor;
			
			if (highlight)
				g.setColor(255, 0, 0);
			else
				g.setColor(100, 100, 100);
			
			// outer frame
			g.fillRect(x - framePadding, y - framePadding, width + 2 * framePadding, height + 2 * framePadding);
			
			g.setColor(contentColor);
			
			// content
			g.fillRect(x, y, width, height);
			g.setColor(0, 0, 0);
			
			g.drawRect(x, y, width, height);
			g.drawRect(x - framePadding, y - framePadding, width + 2 * framePadding, height + 2 * framePadding);
						
			// header box
			g.drawRect(x + headerX, y - boldFont.getHeight(), boldFont.stringWidth( header ) + 6, boldFont.getHeight() );
			g.setColor(originalColor);
			g.fillRect(x + headerX + 1, y - boldFont.getHeight() + 1, boldFont.stringWidth( header ) + 6 - 1, boldFont.getHeight() );
			
			g.setColor(0, 0, 0);
			g.setFont( boldFont );
			g.drawString( header, x + headerX + 4, y - 2, Graphics.BASELINE | Graphics.LEFT );
		}
		
		private void drawHeader(Graphics g)
		{
			short hoursX;
			// The clock is right-aligned 2 px from the screen edge, with minutes drawn first and
			// the hour placed to their left.
			short x = (short)(getWidth() - 2);
			String tmpStr;
			
			g.setFont( boldFont);			
			g.setColor( 0, 0, 0 );
			
			if (minute < 10)
				tmpStr = "0" + (minute);
			else
				tmpStr = "" + (minute);
										
			g.drawString( tmpStr, x, 1, Graphics.TOP | Graphics.RIGHT	);		
			hoursX = (short)(x - (boldFont.stringWidth( tmpStr ) + 1));
			
			if (colonVisible)
				g.drawString( ":", hoursX, 1, Graphics.TOP | Graphics.RIGHT	);			
			// The colon's width is subtracted even when the colon is hidden, so the hour does not
			// shift while it blinks.
			hoursX = (short)(hoursX - (boldFont.stringWidth( ":" ) + 2));
			
			tmpStr = "" + hour;

			g.drawString( tmpStr, hoursX, 1, Graphics.TOP	| Graphics.RIGHT );
		}

	public void keyPressed( int _keyCode ) {
		int keyID = getGameAction( _keyCode );

		// getGameAction gives 0 for keys that have no game action, and those keys change nothing.
		if ( keyID == 0 ) return;

		switch ( keyID ) {
			case Canvas.UP:
					selectedIndex--;
				break;
			case Canvas.DOWN:
					selectedIndex++;
				break;
			default: 
				break;
		}
		
		// Any game action, including ones other than up and down, restarts name scrolling, so
		// newly shown names begin at their first character.
		resetScroll();

		// stop at the top, wrap around at the bottom
		if ( selectedIndex < 0 )
			selectedIndex = 0;

		// The modulo makes down wrap to the first route. With 5 routes, index 4 plus 1 becomes 0.
		// The count checks avoid a division by zero when the list is empty.
		if (showAll) {
			if (pathFinder.rawResultCount > 0)
				selectedIndex %= pathFinder.rawResultCount;
		} else if (pathFinder.sortedCount > 0)
			selectedIndex %= pathFinder.sortedCount;
		
		repaint();
	}
		
	public void resetScroll() {		
		scrollTick = 0;		
		lastScrollTime = System.currentTimeMillis();
	}

	public void updateClock() {
		Date t = new Date();
		Calendar calendar = Calendar.getInstance();
 
		calendar.setTimeZone(TimeZone.getDefault());
		t.setTime(System.currentTimeMillis());
		calendar.setTime(t);
		
		// The configured offset is added to the local hour, wrapped into 0..23.
		hour = (byte)((calendar.get(Calendar.HOUR_OF_DAY) + pathFinder.midlet.settings.hourCorrection + 24) % 24);
		minute = (byte)(calendar.get(Calendar.MINUTE));	
	}
	
	/**
	 * Periodic tick: refreshes the clock every 5 s, blinks the colon every
	 * second, advances the text scrolling and repaints.
	 */
	public void run() {
		long now = System.currentTimeMillis();
		// The clock is read at most every 5 s, so the minute shown can lag by up to that long.
		if ( now - lastClockUpdate >= 5000 ) 
		{
			updateClock();			
			lastClockUpdate = now;
		}
		
		// The colon changes state on the first call more than 1 s after the last change, so it
		// blinks with a period of just over 2 s.
		if ( now - lastBlinkTime > 1000 ) 
		{
			colonVisible = !colonVisible;
			lastBlinkTime = now;
		}
		
		// advance the station name scrolling
		if ( now - lastScrollTime > scrollInterval ) 
		{
			// wraps to 0 before the short overflows, so the tick never turns negative
			scrollTick = (short)((scrollTick + 1) & Short.MAX_VALUE);
			lastScrollTime = now;
		}

		repaint();

		// limit the cpu utilization
		try {
			// Because run follows every paint, the sleep caps the repaint loop at about 25 rounds
			// per second.
			Thread.sleep( 40 );
		} catch ( InterruptedException e ) {}
	}
	
}
