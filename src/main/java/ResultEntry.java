/**
 * One row of the connection list: which found path it shows, with which times, and whether another
 * journey beats it.
 */
public class ResultEntry {
    /** index into PathFinderCanvas.resultPaths */
    public short pathIndex;
    /** -1 for the path's own times, otherwise an index into each ride's buffer of extra minutes */
    public byte direction = -1;
    /** 0 when another journey beats this one (drawn red), 1 otherwise */
    public byte status;
}
