/**
 * Container for a station index with a departure and an arrival time.
 */
public class Connection {

  /**
   * Plain public fields; they stay 0 until set by the caller.
   */
  public short stationIndex;
  public short departureTime;
  public short arrivalTime;

}
