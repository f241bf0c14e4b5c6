import java.io.IOException;
import java.io.InputStream;

public class StationLoader
{
    public short stationCode;
    public byte  flags;
    
    /**
     * Reads a two-byte code then one flag byte; returns 0 on success and -1 on IOException. End of
     * stream is not detected, so flags becomes (byte)-1 there.
     */
    public int Load(InputStream bis)
    {
        try
        {
            stationCode=LoadingScreen.readShort(bis);
            flags=(byte)bis.read();
            return 0;
        }
        catch(IOException ioe)
        {
            System.out.println("IOE in MHDLinkStation::Load()");
            return -1;
        }
    }//nacti
}//classs
