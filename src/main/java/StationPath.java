/*
 * Reads one path record from a stream: two shorts through LoadingScreen.readShort for the from and
 * to station ids, then a line-type byte and a flags byte. It returns 0 on success, or -1 after an
 * IOException.
 */
import java.io.IOException;
import java.io.InputStream;

// cesta
public class StationPath {
  public short fromStationId;  /*cislo stanice odkud*/
  public short toStationId;    /*cislo stanice kam*/
  public byte lineType;        /*typ vedeni*/
  public byte flags;           /*priznaky*/

  public int load(InputStream is) {
    try {
      fromStationId = LoadingScreen.readShort( is );
      toStationId = LoadingScreen.readShort( is );

      lineType = (byte) is.read();
      flags = (byte) is.read();
    }
    catch (IOException e) {
      System.out.println("IOE in MHDPath::Load");
      return -1;
    }
    return 0;
  }

  public StationPath() {
  }
}
