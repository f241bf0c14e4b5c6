import java.io.IOException;
import java.io.InputStream;

public class StationLoader
{
    public short stationCode;
    public byte  minuteOffset;
    
    /**
     * Reads a two-byte code then one minute offset byte; returns 0 on success and -1 on
     * IOException. End of stream is not detected, so minuteOffset becomes (byte)-1 there.
     */
    public int load(InputStream bis)
    {
        try
        {
            stationCode=LoadingScreen.readShort(bis);
            minuteOffset=(byte)bis.read();
            return 0;
        }
        catch(IOException ioe)
        {
            System.out.println("IOE in MHDLinkStation::Load()");
            return -1;
        }
    }//nacti
}//classs
