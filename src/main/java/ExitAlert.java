/*
 * Shows an alert whose one command ends the application through the midlet's exit method, with the
 * alert acting as its own command listener.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class ExitAlert extends Alert implements CommandListener
{
    public Command closeCommand=null;
    private MHDMidlet midlet=null;
    
    public ExitAlert(MHDMidlet the_midlet,String name, String msg, AlertType type)
    {
        super(name,msg, null, type);
        midlet=the_midlet;
        closeCommand=new Command("Konec",Command.EXIT,1);
        addCommand(closeCommand);
        // Because the alert listens to itself, every command on it, including any added later,
        // leads to exit.
        setCommandListener(this);
    }//constructor
    
    public void commandAction(Command cmd,Displayable d)
    {
        midlet.exit();
    }//comAct
    
}//class
