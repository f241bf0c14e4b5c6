/*
 * Starts the MIDlet by creating each screen once and giving them the shared LoadingScreen and
 * settings. It then runs the expiry check and either loads station data and shows the start
 * screen, or shows an alert that stays until dismissed. The static currentMidlet lets showAlert
 * reach the display from classes that hold no reference to the MIDlet. The static startScreen is
 * shared with MainScreen, whose minimize command sets it.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class MHDMidlet extends MIDlet {

	public Display display = null;
	public LoadingScreen stationData = null;
	public MainScreen mainScreen = null;
	public TimetableCanvas timetableScreen = null;
	public AboutForm aboutScreen = null;
	public StationSearchCanvas textInputScreen = null;
	public PathFinderCanvas resultsScreen = null;
	public SettingsForm settings = null;
	public static MHDMidlet currentMidlet=null;
	public static Displayable startScreen=null;
	
	public Command exitCommand = null;
	
	public boolean firstStart = true;
	
	public static boolean debugEnabled=true;
	
	public MHDMidlet() {}

	public void startApp() {
		// This must be set before anything calls the static showAlert, which looks up the display
		// through it.
		currentMidlet=this;
		display = Display.getDisplay(this);

		// Each screen is built only while its field is null, so a resume after pauseApp reuses the
		// existing screens and their state.
		if (stationData == null)
			stationData = new LoadingScreen(display, this);
	
		// Settings must exist before MainScreen, whose constructor and updateClock read its
		// stations and hourCorrection. checkExpired also calls into settings.
		if (settings == null)
			settings = new SettingsForm(this, stationData);
		
		if (mainScreen == null)
			mainScreen = new MainScreen(this, stationData);
		
		if (timetableScreen == null)
			timetableScreen = new TimetableCanvas(this, stationData);
		
		if (aboutScreen == null)
			aboutScreen = new AboutForm(this);
		
		if (textInputScreen == null)
			textInputScreen = new StationSearchCanvas(this, stationData);
		
		// With an increment of 2, an expired check stores 3 and a passing check stores 0.
		boolean isExpired=checkExpired( (short) 2);
		
		if (!isExpired) {
			
			// load and draw
			stationData.load(); 
			textInputScreen.setQuery("");
			
			// The default screen is chosen only on the first start. Later starts show startScreen,
			// which the minimize command may have pointed at the main screen.
			if (firstStart) {
				
				if (settings.defaultScreen == 0)
					startScreen = mainScreen;
				else
					startScreen = timetableScreen;
					
				firstStart = false;
			}
			// Refreshing before display keeps the shown time from going stale after a resume.
			mainScreen.updateClock();
			display.setCurrent(startScreen);
			
		} else {
			ExitAlert alert = new ExitAlert(this, "Expiration", "Bohuzel platnost aplikace vyprsela\nstahnete si prosim novou verzi aplikace na nasich strankach" ,AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert);
			
		}

	}
	
	/* checks the hard-coded expiry date and the stored expiration state;
	 * on expiry the stored value is set to increment+1, otherwise reset to 0
	 * */
	private boolean checkExpired(short increment) {
		boolean ret = false;

		/* if out of service */
		Date current = new Date();
		Calendar currentDK = Calendar.getInstance ();
		TimeZone timezone = TimeZone.getDefault();
		int max_year=2007,max_month=31,max_day=11;
		
		currentDK.setTimeZone (timezone);
		current.setTime (System.currentTimeMillis ());
		currentDK.setTime (current);
		
		// Calendar.MONTH is zero-based, so the printed month is one lower than the calendar month.
		System.out.println("date: "+currentDK.get(Calendar.YEAR)+"."+currentDK.get(Calendar.MONTH)+"."+currentDK.get(Calendar.DAY_OF_MONTH));
		
		// The result is not expired only when the current date is not past the limit and settings
		// does not report expiry. Either condition alone leads to the expired branch.
		if (
			(!((currentDK.get(Calendar.YEAR)  > max_year) || 
				(currentDK.get(Calendar.YEAR)  == max_year  && currentDK.get(Calendar.MONTH)  > max_month) || 
				(currentDK.get(Calendar.YEAR)  == max_year  && currentDK.get(Calendar.MONTH)  == max_month && currentDK.get(Calendar.DAY_OF_MONTH)  > max_day )
			   )
			)
			&& !(settings.hasExpired(increment))
		)
			settings.storeExpiration2( (short) 0);
		else {
			ret = true;
			System.out.println("expired");
			settings.storeExpiration2( (short) (increment+1));
		}
		return ret;
	}
	
	public void pauseApp() {
		// paused
	}

	public void destroyApp(boolean unconditional) {}

	/**
	 * The station data is dropped and the display cleared before notifyDestroyed tells the
	 * platform the MIDlet has ended.
	 */
	public void exit() {
		stationData = null;
		display.setCurrent(null);
		destroyApp(true);
		notifyDestroyed();
	}
	
	/**
	 * This works only after startApp has set currentMidlet.
	 */
	public static void showAlert(String message) {
		Alert alert = new Alert(message );
		System.out.println("setAlertScreen with text: "+message);
		alert.setTimeout(Alert.FOREVER);
		alert.setString(message);
		Display.getDisplay(currentMidlet).setCurrent(alert);
	}
	
	public static void debugLog(String str) {
		if (debugEnabled)
			System.out.println(str);
	}
	
}
