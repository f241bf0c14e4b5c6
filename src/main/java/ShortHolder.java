/**
 * Mutable holder for one short value, zero unless given one, which callers can read and change.
 */
public class ShortHolder
{
    public short value;
    public ShortHolder(short the_value) {value=the_value;}
    public ShortHolder(){value=(short)0;}
    public short getValue()                     {return value;}
    public void setValue(short the_value)       {value=the_value;}
}
