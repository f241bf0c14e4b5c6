import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Container for the records of a link loaded from a .mhd resource,
 * with departure times read from the per-stop time files.
 */
public class LinkEntry {

    /**
     * File name base, i.e. without .mhd suffix and t<num> part
     */

    public String baseName;
    /**
     * Filled by load with recordCount entries, read in file order.
     */
    public StationLoader[] records;
    public short recordCount;
    public short sequence;
    public static short transition;
    public boolean loaded;
    public byte dayCount;
    public short[] shortTable;

    /**
     * baseName is empty here and must be set before load or loadTimes.
     */
    public LinkEntry() {
        records = null;
        shortTable = null;
        baseName = new String();
        loaded = false;
    }
    /**
     * Method for loading .mhd file - this call requires that the resource is stored very directly in zip file
     * i.e. in topdirectory in suffix mhd ... no start up slash (as java standard start)
     */

    public int load() {
        // Later calls return 0 without reading the resource again.
        if (loaded) {
            return 0; // load only once
        }

        InputStream inputStream = this.getClass().getResourceAsStream(baseName + ".mhd");
        if (inputStream == null) {
            System.out.println("faile to open: " + baseName);
            return -1;
        }
        try {
            // The .mhd layout is a short record count followed by that many StationLoader records,
            // each read from the same stream in sequence.
            recordCount = LoadingScreen.readShort(inputStream);
            records = new StationLoader[recordCount];

            if (records == null) {
                return -1;
            } else {
                for (int i = 0; i < recordCount; i++) {
                    records[i] = new StationLoader();
                    if (records[i] == null) {
                        return -1;
                    }
                    if (records[i].load(inputStream) != 0) {
                        inputStream.close();
                        return -1;
                    }
                }
            }
            inputStream.close();
        } catch (IOException e) {
        }
        loaded = true;
        return 0;
    }

    // each hour takes 8 bytes: bits 0-59 mark minutes, byte 7 bit 0x80 marks
    // an hour with departures, bit 0x40 an hour with interval departures
    public short nextSetBit(final byte[] buffer, final short hour, final short fromBit) {
        if ((buffer[8 * hour + 7] & 0x80) != 0) {
            short i = (short) (fromBit + 1);
            while (i < 60 && ((buffer[8 * hour + i / 8] & (1 << i % 8)) == 0)) {
                ++i;
            }
            if (i < 60) {
                if (((buffer[8 * hour + 7] & 0x40) != 0) && (i > 39)) {
                    return -1;
                } else {
                    return i;
                }
            }
            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Returns minutes after midnight of the first departure at or after time+offset, or -1 if none
     * is found before hour 24. The start minute itself is tested. The same method is used both for
     * the stream's blocks and for a plain 192-byte day buffer.
     */
    public short findNextTime(short time, byte[] buffer, byte offset) {
        time += offset;
        byte w = (byte) (time / 60);
        byte m = (byte) (time % 60);
        while (w < 24) {
            // find first non-null w
            while (w < 24 && (buffer[w * 8 + 7] & 0x80) == 0) {
                ++w;
                m = 0;
                // a later hour is searched from its start
                time = (short) (60 * w);
            }
            if (w < 24) {
                while (m < 60 && ((buffer[w * 8 + m / 8] & (1 << (m % 8))) == 0)) {
                    ++m;
                }
                if (m < 60) {
                    if ((buffer[w * 8 + 7] & 0x40) == 0) {
                        return (short) (60 * w + m);
                    } else if (m <= 39) {
                        return (short) (60 * w + m);
                    } else {
                        // The interval is the average of byte 6's two nibbles, and byte 5 is the
                        // first interval minute. Example: nibbles 10 and 12 give delta 11; with
                        // min 5 and time%60 = 20, n = 20 + 11 - (15 % 11) = 27.
                        byte delta = (byte) (((buffer[w * 8 + 6] & 0x0F) + ((buffer[w * 8 + 6] & 0xF0) >> 4)) / 2);
                        byte min = (buffer[w * 8 + 5]);
                        short n = (short) ((time % 60) + delta - (((time % 60) - min) % delta)); // zaokouhleni!
                        // If n reaches 60, scanning moves on to the next hour.
                        if (n < 60) {
                            return (short) (60 * w + n);
                        }
                    }
                } else if ((buffer[w * 8 + 7] & 0x40) != 0) {
                    byte delta = (byte) (((buffer[w * 8 + 6] & 0x0F) + ((buffer[w * 8 + 6] & 0xF0) >> 4)) / 2);
                    byte min = (buffer[w * 8 + 5]);
                    short n = (short) ((time % 60) + delta - (((time % 60) - min) % delta)); // zaokouhleni!
                    if (n < 60) {
                        return (short) (60 * w + n);
                    }
                }
            } else {
                return -1;
            }
            m = 0;
            ++w;
            time = (short) (60 * w);
        }
        return -1;
    }

    /**
     * Fills result with one 192-byte day (24 hours × 8 bytes). Returns 0 on success and -1 if the
     * file is missing, the file has fewer than two blocks when asked for the second or last, the
     * file ends before the day, or reading fails.
     */
    public int loadTimes(byte stop, byte dayType, byte[] result) {

        byte dayOffset = 0;

        // Each time file holds five stops, so stop/5 picks the file and stop%5 picks the stop inside
        // it.
        InputStream inputStream = this.getClass().getResourceAsStream(baseName + "t" + (stop / 5) + ".mhd");

        if (inputStream == null) {
            MHDMidlet.showAlert("faile to open: " + baseName);
            System.out.println("faile to open: " + baseName);
            return -1;
        }

        try {

            // The first byte gives how many 192-byte blocks each stop has. The dayType argument
            // picks one: 0 for the first, 1 for the second, 2 for the last.
            dayCount = (byte) inputStream.read();

            if (dayType == 1) // second
            {
                if (dayCount < 2) {
                    inputStream.close();
                    return -1;
                }
                dayOffset = 1;
            } else if (dayType == 2) // last
            {
                if (dayCount < 2) {
                    inputStream.close();
                    return -1;
                }
                dayOffset = (byte) (dayCount - 1);
            }

            // Example: stop 7, dayCount 3, dayType 2 opens file t1 and skips ((2·3)+2)·192 = 1536
            // bytes.
            short skipVal = (short) ((((stop % 5) * dayCount + dayOffset) * 192));
            // skipBytes repeats skip until all bytes are skipped or the file ends.
            if (skipVal != new DataInputStream(inputStream).skipBytes(skipVal)) {
                System.out.println("Cant skip " + skipVal + " bytes in file: " + baseName);
                inputStream.close();
                return -1;
            }
            // result must hold at least 2·8·12 = 192 bytes. One read may return fewer, so reading
            // goes on until the day is complete or the file ends.
            int got = 0, n = 0;
            while (got < 2 * 8 * 12 && (n = inputStream.read(result, got, 2 * 8 * 12 - got)) > 0)
                got += n;
            if (got < 2 * 8 * 12) {
                MHDMidlet.showAlert("MHDLinkDir::loadTimes()\n EOF reached");
                System.out.println("Can't load enought data");
                inputStream.close();
                return -1;
            }
            inputStream.close();
        } catch (IOException e) {
            MHDMidlet.showAlert("MHDLinkDir::loadTimes()\n IOException");
            System.out.println("IOException in getTimesForStation");
            try { inputStream.close(); } catch (IOException e2) {}
            return -1;
        }
        return 0;
    }

    /**
     * Loads the records if needed. Returns -1 unless fromStop < toStop; otherwise returns the
     * difference of the two records' minuteOffset values, cast to byte.
     */
    public byte durationBetween(final byte fromStop, final byte toStop) {

        if (-1 == this.load()) {
            return -1;
        }

        if (fromStop >= toStop) {
            return -1;
        }

        // The difference is cast to byte.
        return (byte) (records[toStop].minuteOffset - records[fromStop].minuteOffset);
    }
}
