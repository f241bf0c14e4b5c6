/**
 * One found route from startStation to endStation made of connectionCount link connections.
 */
public class Path {
    /** link segments representing this path */
    public LinkConnection connections[] = null;
    /** connection station at the begin of this path */
    public short startStation;
    /** connection station at the end of this path */
    public short endStation;
    /** number of link segments connecting <code>startStation</code> to
     * <code>endStation</code> */
    public byte connectionCount;
    /** type of day for which this path is valid */
    public byte dayType;
    /** time offsets in minutes (five are stored). */
    public short timeOffsets[] = new short[5];
    /** index of time offset which should be used as result */
    public byte currentIndex = 0;
    /** direction of first way (forward / backward). */
    public byte direction;
    /** flags determining search algorithm parameters */
    public byte flags;

    /**
     * Initialize link connections.
     *
     * @param num new number of link connections in this path
     * @param nTerm buffer size passed to each link connection
     * @param newFlags search flags
     * @return 0 on success, -1 on failure
     */
    public int initConnections(byte num, byte nTerm, byte newFlags) {
        int res = 0;
        flags = newFlags;

        // Every call replaces the connection array, so earlier connections are dropped.
        connections = new LinkConnection[num];
        if (connections == null) {
            MHDMidlet.showAlert("Path::init()\n no mem for m_connect");
            System.out.println("Path::init() --> no enought memory");
            return -1;
        }

        for (int i = 0; i < num; i++) {
            connections[i] = new LinkConnection();
            if (connections[i] == null) {
                MHDMidlet.showAlert("Path::init()\n no mem for m_connect[i]");
                System.out.println("Path::init() no memory for " + i + ". LinkConnection ");
                return -1;
            }
            // A failed buffer allocation does not stop the loop; the remaining connections are
            // still built and -1 is returned at the end.
            if (0 != connections[i].allocBuffer(nTerm)) {
                res = -1;
            }
        }
        return res;
    }
}
