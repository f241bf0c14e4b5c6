/*
 * Loads station and line data from application resource files into static arrays, showing a logo,
 * a title, a version and a 20-square progress bar while doing so. load shows this canvas, reads
 * the station list and then the link list, and sets loaded so that later calls return at once.
 * Each loader updates progress (0..1000) and statusText and forces a synchronous redraw with
 * repaint plus serviceRepaints. The count at the start of each file is read with readShort as a
 * two-byte little-endian value. The getters index the static arrays directly, mapping segments to
 * their links through each segment's sequence.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas which displays progress bar during data loading.
 * Also contains all objects containing mhd data.
 */
public class LoadingScreen extends Canvas {

    /** associated midlet and display : */
    public Display display;
    public MIDlet midlet;

    /** progress status shown to the user */
    public String statusText = new String();

    /** main background image */
    public static Image backgroundImage;
    /** LOGO for loading screen */
    public static Image logoImage;


    /** format for title of this this screen */
    public Font titleFont;

    /** number of stations */
    public static short stationCount;
    /** separated stops (not connections) */
    public static Stop stations[] = null;

    /** number of links */
    public static short linkCount;
    /** all available lines. */
    public static LinkLoader links[] = null;

    /** number of segments */
    public short	segmentCount;
    /** all possible segments */
    public static LinkEntry segments [];

    /**
     * drawProgressBar lights one of its 20 squares per 50 units.
     */
    public int progress; //0 -- 1000

    public Font smallFont; //< version and status font
    /**
     * Set only after both lists have loaded, which makes load() return 0 without reloading.
     */
    public boolean loaded;

    /**
     * Constructor
	 * @param disp display to show this screen on
	 * @param mid reference for midlet
     */
    public LoadingScreen(Display disp, MIDlet mid) {
        display = disp;
        midlet = mid;
        loaded = false;

        // If either image fails to load, backgroundImage is set to null and paint skips it.
        try {
            backgroundImage = Image.createImage("/background.png");
            logoImage = Image.createImage("/logo.png");
        }
        catch (Exception e) {
            System.out.println("failed to load image");
            backgroundImage = null;
        }

        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

    }

    /**
     * Reads two bytes, low byte first: 0x34 then 0x12 give 0x1234. At end of stream read returns
     * -1, which sign-extends and turns the whole result into -1; an IOException leaves the unread
     * bytes at 0.
     */
    public static short readShort(InputStream is){

        short ret;
        short b1=0;
        short b2=0;

        try {
 			b1 = (short)is.read();
			b2 = (short)is.read();
        } catch (IOException e) {
			System.out.println("IOException in MHDLoader::loadShort()");
        }
	ret = (short)((b2 << 8) | b1);

	return ret;
    }

    /**
     * Paint the canvas.
     *
     * @param g graphics object
     */
    public void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());

        if (backgroundImage!=null)
            g.drawImage(backgroundImage, getWidth()/2, getHeight()/2, Graphics.VCENTER|Graphics.HCENTER);

        g.drawImage(logoImage, 10, 10, Graphics.TOP|Graphics.LEFT);

        g.setFont(titleFont);
        g.setColor(0x000000);
        // The title is drawn in black and then in white 2 px right and down, which gives a shadow.
        g.drawString("MobileMHD++", 15+logoImage.getWidth() , 10, Graphics.TOP|Graphics.LEFT);

        g.setColor(0xffffff);
        g.drawString("MobileMHD++", 17+logoImage.getWidth(), 12, Graphics.TOP|Graphics.LEFT);

        g.setFont(smallFont);
        g.setColor(0xff0000);
        g.drawString("ver 2.12.1",getWidth()-2,12+titleFont.getHeight(),Graphics.RIGHT|Graphics.TOP);

        // draw progress bar
        drawProgressBar(g, progress);
    }

    /**
     * Draw progressbar and text on it.
     *
     * @param g graphics
     * @param progress progress in tenths of percent (0-1000)
     */
    private void drawProgressBar(Graphics g, int progress) {
        // The bar sits at seven eighths of the height; barSize fits 20 squares with 1 px gaps into
        // the width, e.g. width 176 gives (88-2-0-10)/10 = 7 and barX 88-80 = 8.
        final short barY = (short)(getHeight()*7/8);
        final int count = 20;
        final int space = 1;
        final short barSize = (short)((getWidth()/2 -2 - space/2 - count/2 * space)/(count/2));
        final short barX = (short)(getWidth()/2 - count/2 * (barSize+space) - space/2);

        g.setColor(0xff0000);
        g.drawRect(barX-1, barY-2, count*(barSize+space) + space+1, barSize+3);
        g.setColor(0x7d0000);

        for (short i = 0; i < count; i++) {
            g.fillRect(barX+i*(barSize+space)+space, barY, barSize, barSize);
        }

        g.setColor(0xff0000);
        // The number of lit squares is progress*20/1000, e.g. 500 lights 10; it is taken from the
        // progress field, which paint also passes in.
        for (short i = 0; i < (short)(this.progress * count / 1000); i++) {
            g.fillRect(barX+i*(barSize+space)+space, barY, barSize, barSize);
        }

        g.setColor(0x000000);
        g.setFont(smallFont);
        // The status text sits on a baseline 5 px above the bar.
        g.drawString(statusText, barX, barY-5, Graphics.BASELINE|Graphics.LEFT);
    }

    /**
     * Load all data for mhd (stations and links) from the application
     * resources.
     *
     * @return 0 on success, -1 on failure
     */
    public int load() {
        if (loaded)
            return 0;

        // Showing this canvas first lets the repaint calls in the loaders draw progress.
        display.setCurrent(this);

        // read stations
        if (0 != loadStations())
            return -1;

        // The bar shows full after each list; loadLinks sets it back to 0 at its first link.
        progress = 1000;
        repaint();
        serviceRepaints();

        // read list of links
        if (0 != loadLinks())
            return -1;

        progress = 1000;
        repaint();
        serviceRepaints();

        loaded = true;
        return 0;
    }

    public int loadLinks(){
        System.out.println("LoadStations");
        // The link list starts with the link count, followed by the links, which
        // LinkLoader.loadLink reads one after another from the same stream.
        InputStream is = this.getClass().getResourceAsStream("/links_list.mhd");
        if( is == null){
            System.out.println("faile to open: /stations_list.mhd");
        }else{
            System.out.println("file opened: /stations_list.mhd");
        }

        // read links
        System.out.println("Loading links");
        statusText = "Loading Links...";
        repaint();
        serviceRepaints();


        linkCount = readShort(is);
        // Derived from the link count; e.g. 100 links give 13.
        LinkEntry.transition = (short)(linkCount/8 + 1);
        System.out.println("transition: "+LinkEntry.transition);
        System.out.println("m_nLink: "+linkCount);
        links = new LinkLoader[linkCount];
        // Two segment slots are reserved per link, e.g. 200 for 100 links.
        segmentCount = (short)(linkCount * 2);
        segments = new LinkEntry[segmentCount];

        if (links == null || segments == null){
            statusText = "memory for Links";
        }

        for(short i = 0; i< linkCount; i++){
            links[i] = new LinkLoader();
            if (links[i] ==null){
                statusText = "memory for Links";
                break;
            }
            // A failed link closes the stream and aborts the load with -1, leaving loaded false.
            if (links[i].loadLink(is, i) != 0){
                statusText = "link load failed";
                try { is.close(); } catch (IOException e) {}
                return -1;
            }

            // Progress is the share of links read so far; e.g. link 50 of 100 gives 500.
            progress = i*1000/linkCount;
            repaint();
            serviceRepaints();
        }
        try {
            is.close();
        } catch (IOException e) {
        }

        return 0;
    }

    public int loadStations(){
        System.out.println("LoadStations");
        // The station list starts with a two-byte count, followed by the stations, each read by
        // Stop.load from the same stream.
        InputStream is = this.getClass().getResourceAsStream("/stations_list.mhd");
        if( is == null){
            System.out.println("faile to open: /stations_list.mhd");
        }else{
            System.out.println("file opened: /stations_list.mhd");
        }
        // read list of stations
        statusText = "Loading Stations ...";


        stationCount = readShort(is);
        System.out.println("m_nStation: "+stationCount);
        stations = new Stop[stationCount];
        if (stations == null){
            System.out.println("ERROR: Cant allocate memory for stations");
            statusText = "memory in MHDLoader";
            return -1;
        }

        for (int i= 0; i< stationCount; i++){
            stations[i] = new Stop();
            if (stations[i] == null){
                System.out.println("ERROR: Cant allocate memory for station: "+i);
                statusText = "memory for station";
                return -1;
            }
            if (stations[i].load(is)!=0){
                statusText = "station load failed";
                try { is.close(); } catch (IOException e) {}
                return -1;
            }
            // increase progress
            if (i % 5 == 0) {
                // Redrawing only at every fifth station limits the serviceRepaints calls; e.g.
                // station 10 of 200 shows 50 and "Loading Stations 10/200".
                progress = i*1000/stationCount;
                statusText = "Loading Stations "+i+"/"+stationCount;
                repaint();
                serviceRepaints();
            }
        }
        try {
            is.close();
        } catch (IOException e) {
        }
        return 0;
    }// end method loadStations


    public LinkEntry getSegment(int i){
        return segments[i];
    }
    public Stop getStation(int i){
        return stations[i];
    }

    public String getStationName(int i){
        return stations[i].name.toString();
    }

    /**
     * A segment index resolves to its link through the segment's sequence, and then to that link's
     * name.
     */
    public String getSegmentLinkName(short i){
        return links[segments[i].sequence].name.toString();
    }


    public String getLinkNameOfSegment(LinkEntry l){
        return links[l.sequence].name.toString();
    }

    public String getLinkName(short i){
        return links[i].name.toString();
    }
}//end class LoadingScreen
