/**
 * Timetable record for one station on a line: time and minute offset in minutes, with the station
 * code and the line segment index as shorts.
 */
public class StationTime {

    /** time in minutes */
    public short	time;
    /** offset in minutes from start to this station */
    public byte	minuteOffset;
    /** code of connection station on this way */
    public short	stationIndex;
    /** sequential number of line segment at this station */
    public short	lineIndex;
}
