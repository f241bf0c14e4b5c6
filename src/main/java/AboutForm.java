/*
 * Shows a read-only about form with one fixed text item and a back command. The form is its own
 * command listener, and choosing back switches the midlet's display to its main screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class AboutForm
  extends Form
  implements CommandListener
{
  
  public Command backCommand = null;
  
  public MHDMidlet midlet = null;
  
  public AboutForm( MHDMidlet pMidlet )
  {
    super( "O Aplikaci" );
    
    midlet = pMidlet;
    
    append( new StringItem( "",
			    "Programming:\n Jan Novak\n\nThanks to:\n" +
			    "  Pavel Svoboda\n" +
			    "  Tomas Dvorak\n\nmail:\n  contact@mail.example\n\nweb:\n  http://www.app.example/" ) );
    
    backCommand = new Command("Zpet", Command.BACK, 1);
    
    // Commands
    addCommand( backCommand );
    
    // Command listener
    setCommandListener( this );
    
  }
  
  public void commandAction(Command command, Displayable displayable) {
    // The identity check works because backCommand is the same instance registered in the
    // constructor.
    if (command == backCommand) {
      midlet.display.setCurrent(midlet.mainScreen);
    }
  }
  
  
}
