import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LinkLoader
{
    public StringBuffer name;
    public short idA;
    public short idB;
    
    /**
     * Record layout: one length byte, that many name bytes, then the ids idA and idB. Both ids get
     * a segment labelled "/l"+name plus A or B.
     */
    public int loadLink(InputStream bis, short the_lineID)
    {
        byte [] buffer=new byte[255];
        short j;
        
        try
        {
            // At end of stream read returns -1, so the StringBuffer constructor throws
            // NegativeArraySizeException, which is not caught here. The buffer holds the longest
            // name a length byte allows.
            j=(short)bis.read();

            name=new StringBuffer(j);
            if(name==null)
            {
                return -1;
            }
            // readFully reads all j bytes, even where one read returns fewer.
            new DataInputStream(bis).readFully(buffer,0,j);
            for(int k=0; k<j; k++)
            {
                name.append((char)buffer[k]);
            }//for

            idA=LoadingScreen.readShort(bis);
            idB=LoadingScreen.readShort(bis);
            // The ids index the segments array directly, so they must lie between 0 and the
            // array's length minus 1.
            LoadingScreen.segments[idA]=new LinkEntry();
            LoadingScreen.segments[idA].baseName= "/l"+name+"A";
            LoadingScreen.segments[idA].sequence=the_lineID;

            LoadingScreen.segments[idB]=new LinkEntry();
            LoadingScreen.segments[idB].baseName= "/l"+name+"B";
            LoadingScreen.segments[idB].sequence=the_lineID;
            return 0;
        }//try
        catch(IOException e)
        {
            System.out.println("IOE in MHDLink.Load");
            return -1;
        }
    }//load
}//tridy
