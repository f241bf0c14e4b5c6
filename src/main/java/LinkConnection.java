/**
 * Holds one connection's status, times, stations, mode and sequence, plus a byte buffer sized by
 * allocBuffer, which returns 0 once the buffer is created and -1 with an alert otherwise.
 */
public class LinkConnection
{
    public byte  status;
    public short timeOffset;
    public short endStation;
    public byte mode;
    public short sequence;
    public short travelTime;
    public byte [] buffer=null;

    public int allocBuffer(byte mem_length)
    {
        buffer=new byte[mem_length];

        if(buffer==null)
        {
            System.out.println("LinkConnection::init() --> no enought memory");
            MHDMidlet.showAlert("LinkConnection::init()\n no mem for m_timeOfs");
            return -1;
        }
        else
        {
            return 0;
        }
    }
}//tridy
