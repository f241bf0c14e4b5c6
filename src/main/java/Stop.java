import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// zastavka
public class Stop {
  public StringBuffer name;
  public short pathCount;
  public StationPath[] paths;
  public short linkCount;
  public short[] linkedIds;  /*id propojenych zastavek*/
  public boolean hasTransfer;
  public StringBuffer label;
  public char zone;


  public byte defaultValue = 120;

  /**
   * Layout: length byte and name, path count and paths, link count and linked ids, transfer byte,
   * length byte and label, zone byte. Returns -1 when a path fails to load or reading fails.
   */
  public int load(InputStream is) {
    // a length byte allows names and labels of up to 255 characters
    byte buf[] = new byte[255];

    try {
      short size = (short)is.read();
      name = new StringBuffer(size);

      if (name == null) {
        return -1;
      }
      new DataInputStream(is).readFully(buf,0,size);
      for (int i = 0; i < size; i++) {
        name.append((char)buf[i]);
      }

      // Read paths
      pathCount = LoadingScreen.readShort( is );
      paths = new StationPath[pathCount];

      if (paths == null) {
        return -1;
      }

      for (int i = 0;i < pathCount;i++) {
        paths[i] = new StationPath();

        if (paths[i] == null) {
          return -1;
        }

        if (paths[i].load( is ) != 0) {
          return -1;
        }
      }

      // Read linked stations id's
      linkCount = LoadingScreen.readShort( is );

      linkedIds = new short[linkCount];
      if (linkedIds == null) {
        return -1;
      }

      for (int i = 0;i < linkCount;i++) {
          linkedIds[i] = LoadingScreen.readShort( is );
      }

      // Read transfer flag
      short tw = (short)is.read();
      // Any nonzero byte marks the stop as having a transfer.
      if (tw != 0) {
        hasTransfer = true;
      }

      // Read label
      size = (short)is.read();

      label = new StringBuffer(size);
      if (label == null) {
        return -1;
      }
      new DataInputStream(is).readFully(buf,0,size);
      for (int i = 0; i < size; i++) {
        label.append((char)buf[i]);
      }

      zone = (char)is.read();

    }
    catch (IOException e) {
      // A read error, or a file that ends inside the stop, fails the load.
      System.out.println("IOException in MHDStation::Load()");
      return -1;
    }
    buf = null;

    return 0;
  }

  public Stop() {}
}
