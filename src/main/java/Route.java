/**
 * Plain holder of two station numbers, an hour and minute time, and flag bits.
 */
public class Route
{
    public short stationA;
    public short stationB;
    public byte hours;
    public byte minutes;
    public byte flags;
    
    public Route()
    {
        
    }//constructor
}//class
