/*
 * Runs the main input canvas, where the user picks a from station, a to station, a start hour and
 * minute, and a weekday. keyPressed sends each key to the handler for the selected field. Each
 * handler moves selectedField, changes a value, and adjusts scrollOffset so the new field stays on
 * screen. The search command copies these choices into the shared PathFinderCanvas. paint queues
 * run through callSerially, and run refreshes the clock, blinks the colon and repaints, which
 * keeps the redraw loop going. Station choices are written back to settings on exit.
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

/**
 * class for main input screen - enter departure/destination stations, time, etc.
 */
public class MainScreen extends Canvas implements CommandListener,Runnable {

	public Command exitCommand = null;
	public Command timetableCommand = null;
	public Command aboutCommand = null;
	public Command searchCommand = null;
	public Command settingsCommand = null;
	public Command minimizeCommand = null;
	public Command backCommand = null;
	
	public MHDMidlet midlet;
	public LoadingScreen stationData;
	public Font normalFont;
	public Font boldFont;
	public String infoText=new String();
	
	/**
	 * The field indexes are 0 from, 1 to, 2 hour, 3 minute and 4 day. fieldCount wraps the index.
	 */
	public byte selectedField = 0;
	public byte fieldCount = 5;
	
	/**
	 * A value of -1 means no station is chosen. The holders are handed to the search screen as
	 * resultHolder, so it writes the pick straight into them.
	 */
	public ShortHolder fromStation = new ShortHolder( (short) -1 );
	public ShortHolder toStation = new ShortHolder( (short) -1 );
	
	/**
	 * While this is true, updateClock overwrites hour and minute. Editing either value clears it,
	 * and the star key sets it again.
	 */
	public boolean useCurrentTime; 
	// selected start time:
	public byte hour;
	public byte minute;
	/**
	 * -1 means unset. updateClock fills it once from Calendar.DAY_OF_WEEK, where 1 is Sunday and 7
	 * is Saturday.
	 */
	public byte dayOfWeek = -1;
	public boolean colonVisible = true;
	public long lastRefreshTime;
	public long lastBlinkTime;
	public byte currentHour;
	public byte currentMinute;
	
	/**
	 * This is added to every field's base y. A negative value shifts the whole form up.
	 */
	public short scrollOffset = 0;
	
	public short fromY; 
	public short fromHeight; 
	public short toY;
	public short toHeight;
	public short timeY;
	public short timeHeight;
	public short dayY;
	public short dayHeight;
	
	public short padding = 0;
	public short gap = 0;
	
	public MainScreen(MHDMidlet midlet, LoadingScreen stationData) {

		this.midlet = midlet;
		this.stationData = stationData;
		
		searchCommand = new Command( "Hledej", Command.ITEM, 1);
		exitCommand = new Command( "Konec", Command.BACK, 3);
		timetableCommand = new Command( "Jizdni rady", Command.ITEM, 2);
		aboutCommand = new Command( "O Aplikaci", Command.ITEM, 4);
		settingsCommand = new Command("Nastaveni", Command.ITEM, 3);	
		minimizeCommand = new Command("Minimalizuj", Command.ITEM, 4);	
		backCommand = new Command("Zpet", Command.BACK, 4);
	
		normalFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
		boldFont= Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
		this.lastRefreshTime = System.currentTimeMillis();
		lastBlinkTime= System.currentTimeMillis();
		
		fromStation.setValue(this.midlet.settings.fromStation);
		toStation.setValue(this.midlet.settings.toStation);
		
		addCommand(exitCommand);
		addCommand(timetableCommand);
		addCommand(aboutCommand);
		addCommand(searchCommand);
		addCommand(settingsCommand);
		addCommand(minimizeCommand);
		
		useCurrentTime = true;
		
		scrollOffset = 0;
		fromY = (short) 20;
		fromHeight = (short) normalFont.getHeight();
		toY = (short) 55;
		toHeight = (short) normalFont.getHeight();
		
		timeY = (short) 90;
		timeHeight = (short) (boldFont.getHeight()+2);
		
		dayY = (short) 130;
		dayHeight = (short) normalFont.getHeight();

		setCommandListener( this );
		// Called last so hour, minute and dayOfWeek hold values before the first paint.
		updateClock();

	}
	
	public void commandAction(Command c, Displayable displayable) {
		
		if (c == exitCommand) {
			
			// The chosen stations are saved to settings so the next start restores them.
			midlet.settings.fromStation=fromStation.getValue();
			midlet.settings.toStation=toStation.getValue();
			midlet.settings.savePersistentData();
			midlet.exit();
		}	
		
		if (c == timetableCommand) {
			midlet.display.setCurrent( midlet.timetableScreen );
		}
		
		if (c == aboutCommand) {
			midlet.display.setCurrent( midlet.aboutScreen );
		}
		
		
		if (c == settingsCommand) {
			midlet.display.setCurrent( midlet.settings );
		}
		
		if (c == minimizeCommand) {
			MHDMidlet.startScreen=this;
			midlet.display.setCurrent( null );
		}
		
		if (c == backCommand) {
			midlet.settings.fromStation=fromStation.getValue();
			midlet.settings.toStation=toStation.getValue();
			midlet.settings.savePersistentData();
			midlet.exit();
		}
		if (c == searchCommand) {
			
			Date current = new Date();
			Calendar currentDK = Calendar.getInstance ();
			TimeZone timezone = TimeZone.getDefault();
			currentDK.setTimeZone (timezone);
			current.setTime (System.currentTimeMillis ());
			currentDK.setTime (current);
			
			// Search does nothing until both stations are chosen.
			if (fromStation.getValue() == -1 || toStation.getValue() == -1) return;

			// The results canvas is created once and reused. started is reset on every search.
			if (midlet.resultsScreen == null)
				midlet.resultsScreen = new PathFinderCanvas(stationData, midlet, midlet.display);
			
			midlet.resultsScreen.started=false;
			midlet.resultsScreen.startStation = fromStation.getValue();
			midlet.resultsScreen.targetStation = toStation.getValue();
			// The time is passed as minutes since midnight, so 7:05 becomes 7·60+5 = 425.
			midlet.resultsScreen.currentTime = (short) (hour * 60 + minute);
			midlet.resultsScreen.dayOfWeek = dayOfWeek;
			midlet.resultsScreen.maxSearchMinutes = midlet.settings.searchTime;
			midlet.resultsScreen.heapCapacity = midlet.settings.heapSize;
			midlet.display.setCurrent( midlet.resultsScreen );
		}
	}
	
	public void updateClock() {
					
		Date current = new Date();
		Calendar currentDK = Calendar.getInstance ();
		TimeZone timezone = TimeZone.getDefault();
		currentDK.setTimeZone (timezone);
		current.setTime (System.currentTimeMillis ());
		currentDK.setTime (current);
		
		// The corrected hour is wrapped into 0..23.
		currentHour = (byte) ((currentDK.get(Calendar.HOUR_OF_DAY)+midlet.settings.hourCorrection+24)%24);
		currentMinute = (byte) currentDK.get(Calendar.MINUTE);
		
		if (useCurrentTime) {
			hour = currentHour; 
			minute = currentMinute;
		}
		
		if (dayOfWeek == -1) {
			dayOfWeek = (byte) currentDK.get(Calendar.DAY_OF_WEEK);
		}
		
	}

	public void paint(Graphics paintGraphics) {
		paintGraphics.setClip(0,0,getWidth(),getHeight());
		
		paintGraphics.setColor(0,0,255);
		paintGraphics.fillRect(0,0,getWidth(),getHeight());
		
		if (LoadingScreen.backgroundImage!=null) {
			paintGraphics.drawImage(LoadingScreen.backgroundImage,getWidth()/2,getHeight()/2,Graphics.VCENTER|Graphics.HCENTER);
		}
		
		drawStationFields(paintGraphics);
		drawTimeField(paintGraphics);
		drawDayField(paintGraphics);
		
		drawClock(paintGraphics);
		
		if (infoText!="") {
			paintGraphics.setColor(0,0,0);
			paintGraphics.setFont(boldFont);
			paintGraphics.drawString(infoText,5,getHeight()-2,Graphics.BASELINE|Graphics.LEFT);
		}
		
		// This queues run after the paint. run calls repaint, which calls paint again, so the
		// clock keeps updating while the screen is shown.
		midlet.display.callSerially(this);
		
	}
	
	private void drawClock(Graphics paintGraphics) {
		short x = (short) (getWidth()-2 );
		String minLabel="";
		
		paintGraphics.setFont(boldFont);
		paintGraphics.setColor(0,0,0);
		// The minute is padded to two digits, so 7 becomes "07".
		if (currentMinute<10) {
			minLabel="0"+currentMinute;
		} else {
			minLabel=""+currentMinute;
		}
		paintGraphics.drawString( minLabel, x, 1, Graphics.TOP|Graphics.RIGHT );
		// The clock is laid out right to left. The minute is anchored at width-2, and the colon
		// and hour each move left by the width just drawn.
		x = (short) (x - (boldFont.stringWidth(minLabel)+1));
		// A hidden colon still keeps its space, so the hour does not shift while it blinks.
		if (colonVisible) paintGraphics.drawString( ":", x, 1 , Graphics.TOP|Graphics.RIGHT);
		x = (short) (x - (boldFont.stringWidth(":")+2));
		paintGraphics.drawString( ""+currentHour, x, 1 , Graphics.TOP|Graphics.RIGHT);
	}
	
	private void drawDayField(Graphics paintGraphics) {
		
		String day="";
		
		drawField(paintGraphics, "den", 5, (dayY+scrollOffset), getWidth()-10, dayHeight, selectedField == 4);
		
		// The numbers follow Calendar.DAY_OF_WEEK, so 2 is Monday and 1 is Sunday.
		if (dayOfWeek == 2) {
			day="pondeli";
		} else if (dayOfWeek == 3){
			day="utery";
		} else if (dayOfWeek == 4){
			day="streda";
		} else if (dayOfWeek == 5){
			day="ctvrtek";		
		} else if (dayOfWeek == 6){
			day="patek";
		} else if (dayOfWeek == 7){
			day="sobota";
		} else if (dayOfWeek == 1){
			day="nedele";
		} else {
			day="neznamy den: "+dayOfWeek;
		}
		
		if (selectedField == 4) {
			paintGraphics.setColor(0,0,255);
			paintGraphics.fillRect(7,(dayY+scrollOffset+2),normalFont.stringWidth(day),(normalFont.getHeight()-2));
		}
		
		paintGraphics.setFont(normalFont);
		paintGraphics.setColor(0,0,0);
		paintGraphics.drawString(day,7,(dayY+scrollOffset),Graphics.TOP|Graphics.LEFT);
		
	}
	
	private void drawTimeField(Graphics paintGraphics) {
		
		String label = "cas";
		String display="";
		
		// The time frame is highlighted when either the hour or the minute field is selected.
		drawField(paintGraphics, label, 5, (timeY+scrollOffset), getWidth()-10, timeHeight, (selectedField == 2 | selectedField == 3));
		
		display = hour+"";
				
		// The highlight covers only the hour digits, because display is measured before " : " is
		// added.
		if (selectedField == 2) {
			paintGraphics.setColor(0,0,255);
			paintGraphics.fillRect(7,(timeY+scrollOffset+2),boldFont.stringWidth(display),(boldFont.getHeight()-1));
		}
		
		paintGraphics.setFont(boldFont);
		paintGraphics.setColor(0,0,0);
		display=display+" : ";
		paintGraphics.drawString(display,7,(timeY+scrollOffset+2),Graphics.TOP|Graphics.LEFT);
		
		String minuteText;
		if (minute<10) {
			minuteText = "0"+minute;
		} else {
			minuteText = minute+"";
		}
		
		if (selectedField == 3) {
			paintGraphics.setColor(0,0,255);
			// The minute highlight starts after the width of the hour text plus " : ".
			paintGraphics.fillRect(7+boldFont.stringWidth(display), timeY+scrollOffset+2,boldFont.stringWidth(minuteText), boldFont.getHeight()-1 );
		}
		
		paintGraphics.setFont(boldFont);
		paintGraphics.setColor(0,0,0);
		paintGraphics.drawString(minuteText,7+boldFont.stringWidth(display), timeY+scrollOffset+2, Graphics.TOP|Graphics.LEFT );
		
	}
	
	private void drawStationFields(Graphics paintGraphics) {
		String label = "odkud";
		
		drawField(paintGraphics, label, 5, (fromY+scrollOffset), getWidth()-10, fromHeight, selectedField == 0);
		
		if (fromStation.getValue() != -1) {
			paintGraphics.setFont(normalFont);
			paintGraphics.setColor(0,0,0);
			paintGraphics.drawString(stationData.getStationName(fromStation.getValue()),7,fromY+scrollOffset,Graphics.TOP|Graphics.LEFT);
		}
		
		label="kam";
		
		drawField(paintGraphics, label, 5, (toY+scrollOffset), getWidth()-10, toHeight, (selectedField == 1));
		
		if (toStation.getValue() != -1) {
			paintGraphics.setFont(normalFont);
			paintGraphics.setColor(0,0,0);
			paintGraphics.drawString(stationData.getStationName(toStation.getValue()),7,(toY+scrollOffset),Graphics.TOP|Graphics.LEFT);
		}
		
	}
	
 /**
 * draw field with label on top
 */

	public void drawField(Graphics paintGraphics, String labelStr, int x, int y, int width, int height, boolean selected) {
		
		// drawField draws a frame lineWidth pixels wide around the box and a label tab sitting on
		// its top edge.
		int lineWidth=2;
		
		// This sets green and reads it back as a packed colour, so selected boxes and tabs are
		// filled green.
		paintGraphics.setColor(100,255,100);
			
		int oldColor = paintGraphics.getColor();
		
		if (selected) { 
			paintGraphics.setColor(255,0,0);
		} else {
			paintGraphics.setColor(100,100,100);
		}
		
		// The outer frame is red when the field is selected and grey otherwise.
		paintGraphics.fillRect((x-lineWidth),(y-lineWidth),(width+2*lineWidth),(height+2*lineWidth));
		
		if (selected) {
			paintGraphics.setColor(oldColor);
		} else {
			paintGraphics.setColor(200,200,200);
		}
		
		paintGraphics.fillRect(x,y,width,height);
		paintGraphics.setColor(0,0,0);
		paintGraphics.drawRect(x,y,width,height);
		paintGraphics.drawRect((x-lineWidth),(y-lineWidth),(width+2*lineWidth),(height+2*lineWidth));
		
		// The tab spans from y minus the bold font height up to y. The label baseline sits at y-2,
		// inside it.
		paintGraphics.drawRect((10+x),(y-boldFont.getHeight()),(boldFont.stringWidth(labelStr)+6),(boldFont.getHeight()));
		
		if (selected) {
			paintGraphics.setColor(oldColor);
		} else {
			paintGraphics.setColor(200,200,200);
		}
		
		paintGraphics.fillRect((11+x),(y-boldFont.getHeight()+1),(boldFont.stringWidth(labelStr)+6-1),(boldFont.getHeight()));
		
		paintGraphics.setColor(0,0,0);
		paintGraphics.setFont(boldFont);
		paintGraphics.drawString(labelStr,(10+x+4),(y-2),Graphics.BASELINE|Graphics.LEFT);
		
	}
	
	/**
	 * Holding LEFT or RIGHT steps the hour by 5 or the minute by 2. For example, hour 22+5 = 27
	 * wraps to 3, but hour 2-5 = -3 becomes 23. useCurrentTime is left as is, so if it was true,
	 * the next updateClock replaces the edited value.
	 */
	public void keyRepeated(int keyCode) {
		
		int gameAction = this.getGameAction(keyCode);
		
		switch (gameAction) {
			case Canvas.LEFT:
				if (selectedField == 2) hour=(byte)(hour-5);
				if (selectedField == 3) minute=(byte)(minute-2);
				break;
			case Canvas.RIGHT:
				if (selectedField == 2) hour+=5;
				if (selectedField == 3) minute+=2;
				break;
			default:
				break;
		}
		if (hour<0) hour=23;
		hour = (byte) (hour%24);
		if (minute<0) minute=59;
		minute = (byte) (minute%60);
	}

	public void keyPressed(int keyCode) {

		switch (selectedField) {
			case 0:
				handleFromKey(keyCode);
				break;
			case 1:
				handleToKey(keyCode);
				break;
			case 2:
				handleTimeKey(keyCode);
				break;
			case 3:
				handleTimeKey(keyCode);
				break;
			case 4:
				handleDayKey(keyCode);
				break;
			default:
				break;
		}

		// Every key press repaints, whatever the handler changed.
		repaint();
	}

	private void handleDayKey(int keyCode) {	
		int gameAction = this.getGameAction(keyCode);	
		
		switch (gameAction) {
			
			// UP moves to the minute field. If the time field sits above y 20, the form scrolls so
			// the field starts at 20.
			case Canvas.UP: 
				--selectedField;
				if ((timeY+scrollOffset) < 20) {
					scrollOffset = (short) (timeY-20);
				}
				
				break;
				
			// DOWN wraps back to the from field and scrolls it into view at the top.
			case Canvas.DOWN:
				selectedField = 0;
				if ((fromY+scrollOffset) < 20) {
					scrollOffset = (short) (fromY-20);
				}
				break;
			
			case Canvas.LEFT:
				--dayOfWeek;
				break;
				
			case Canvas.RIGHT:
				++dayOfWeek;
				break;

			default:
				break;
		}
		
		// The day wraps within 1..7, so Saturday (7)+1 becomes Sunday (1).
		if (dayOfWeek < 1) {
			dayOfWeek = 7;
		} else if (dayOfWeek > 7) {
			dayOfWeek = 1;
		}
				
		repaint();
		
	}
	
	private void handleTimeKey(int keyCode) {	
		
		int gameAction = this.getGameAction(keyCode);
		
		// The star key is checked on the raw key code before game actions. It returns the field to
		// the live clock.
		if (keyCode == Canvas.KEY_STAR) {
			useCurrentTime = true;
			updateClock();
			repaint();
			return;
		}
 
		switch (gameAction) {
			case Canvas.UP: 
				--selectedField;
				// UP from the hour reaches the to field, which is scrolled into view. UP from the
				// minute lands on the hour.
				if (selectedField == 1 && toY+scrollOffset < 20) {
					scrollOffset = (short) (toY-20);
				}
				break;
				
			case Canvas.DOWN:
				++selectedField;
				// The form scrolls so the day field's bottom sits 10 px above the screen bottom.
				// For example, with height 140 and offset 0: 140-(130+15)-10 = -15.
				if (selectedField == 4 && dayY+dayHeight+scrollOffset > getHeight()) {	
					scrollOffset = (short) (getHeight()-(dayY+dayHeight+scrollOffset)-10);
				}
				break;
			
			case Canvas.LEFT: 
					if (selectedField==2) {
						--hour;
					} else {
						--minute;
					}
					// Any manual edit stops the clock from overwriting the chosen time.
					useCurrentTime = false;
				break;
				
			case Canvas.RIGHT: 
				if (selectedField==2) {
					++hour;
				} else {
					++minute;
				}	
				useCurrentTime = false;
				break;
			
			default:
				break;
		}
		
		// A value below zero jumps to the maximum, and % wraps a value past it. So hour 23+1 gives
		// 0, and minute 0-1 gives 59.
		if (hour < 0) {
			hour = 23;
		}
		
		hour = (byte) (hour%24);
		
		if (minute < 0) {
			minute = 59;
		}
		
		minute = (byte) (minute%60);
		
		if (selectedField < 0) {
			selectedField = 0;
		}
		
		selectedField %= (fieldCount);
	
	}

	private void handleFromKey(int keyCode) {
		
		int gameAction = this.getGameAction(keyCode);	
		
		// In either station field, the star key swaps the from and to stations.
		if (keyCode == Canvas.KEY_STAR) {
			short buff = fromStation.getValue();
			fromStation.setValue(toStation.getValue());
			toStation.setValue(buff);
			repaint();
			return;
		}
		
		switch (gameAction) {
			case Canvas.UP: 
				// UP from the first field wraps to the day field, which is scrolled into view if
				// it is below the screen.
				selectedField = 4;
				if (dayY+dayHeight+scrollOffset > getHeight()) {
					scrollOffset = (short) (getHeight()-(dayY+dayHeight+scrollOffset)-10);
				}
				break;
				
			case Canvas.DOWN:
				++selectedField;
				if (selectedField ==1 && toY+toHeight+scrollOffset > getHeight()) {
					scrollOffset = (short) (getHeight()-(toY+toHeight+scrollOffset)-10);
				}
				break;
			// FIRE opens the station search. It passes fromStation as the holder to fill and
			// prefills the query with the current name, or with an empty query when none is
			// chosen.
			case Canvas.FIRE: 
					midlet.textInputScreen.previousScreen = this;
					midlet.textInputScreen.resultHolder = fromStation;
					if (fromStation.getValue() != -1) {
						midlet.textInputScreen.setQuery(stationData.getStationName(fromStation.getValue()));
					} else {
						midlet.textInputScreen.setQuery("");
					};
					midlet.display.setCurrent( midlet.textInputScreen );
				break;
			default:
				break;
		}
		
		if (selectedField < 0) {
			selectedField = (byte) (fieldCount-1);
		}
		
		selectedField %= (fieldCount);
		
		repaint();
	}

	private void handleToKey(int keyCode) {	
		int gameAction = this.getGameAction(keyCode);	
		
		if (keyCode == Canvas.KEY_STAR) {
			short buff = fromStation.getValue();
			fromStation.setValue(toStation.getValue());
			toStation.setValue(buff);
			repaint();
			return;
		}
		
		switch (gameAction) {
			case Canvas.UP: 
				--selectedField;
				if ((fromY+scrollOffset) < 20) {
					scrollOffset = (short) (fromY-20);
				}
				break;
			case Canvas.DOWN:
				++selectedField;
	 			if (toY+toHeight+scrollOffset > getHeight()) {
	 				scrollOffset = (short) (getHeight()-(toY+toHeight+scrollOffset)-10);
	 			}
				break;
			case Canvas.FIRE:
			
				midlet.textInputScreen.previousScreen = this;
				// The search screen writes its result into toStation through this holder.
				midlet.textInputScreen.resultHolder = toStation;
				if (toStation.getValue() != -1) {
					midlet.textInputScreen.setQuery(stationData.getStationName(toStation.getValue()));
				} else {
					midlet.textInputScreen.setQuery("");
				};

				midlet.display.setCurrent( midlet.textInputScreen );
			
				break;
		
			default:
				break;
				
		}
		
		if (selectedField < 0) {
			selectedField = 0;
		}

		selectedField %= (fieldCount);
		
		repaint();
	}

	/**
	 * run is invoked through callSerially from paint. The clock is refreshed every 15000 ms and
	 * the colon toggled after each 1000 ms. The 40 ms sleep caps the loop at about 25 passes a
	 * second.
	 */
	public void run() {
		
		long currentTime=System.currentTimeMillis();
		if (currentTime-lastRefreshTime>=15000) {
			updateClock();
			lastRefreshTime=currentTime;
		}
		if (currentTime-lastBlinkTime>1000) {
			colonVisible=!colonVisible;
			lastBlinkTime=currentTime;
		}
		repaint();	
		try {
			Thread.sleep(40);
		} catch (InterruptedException e) {
		}
		
	}
	
}
