/*
 * Builds the settings form for change time, hour correction, heap size, search time and start
 * screen, keeping them as records 1 to 5 of the "Settings" record store, the from and to stations
 * as records 1 and 2 of "MHDPerData", and a version number as record 1 of "expired". The
 * constructor loads the stores into both the fields and the matching member values; Save validates
 * and writes the fields, and Back puts the member values back into the fields. Every short is
 * stored as two bytes, high byte first, and rebuilt on load with the same unsigned-byte
 * arithmetic. Record ids match these positions only while records are added in order and never
 * deleted.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class SettingsForm extends Form implements CommandListener
{
	public Command backCommand=null;
	public Command saveCommand=null;
	public LoadingScreen stationData;
	/**
	 * -1 means no station is stored; it is read from MHDPerData record 1 and written back by
	 * savePersistentData.
	 */
	public short fromStation;
	public short toStation;
	public TextField hourCorrectionField=null;
	public TextField timeToChangeField=null;
	public TextField heapSizeField=null;
	public TextField searchTimeField=null;
	public ChoiceGroup defaultScreenGroup=null;
	/**
	 * These members hold the values last loaded or saved, while the text fields may hold unsaved
	 * edits until Save or Back.
	 */
	public byte hourCorrection;
	public byte timeToChange;
	public short heapSize;
	public short searchTime;
	/**
	 * Index of the chosen entry in defaultScreenGroup, 0 or 1 for its two choices.
	 */
	public byte defaultScreen=0;
	public MHDMidlet midlet;
    public SettingsForm(MHDMidlet the_midlet, LoadingScreen the_table)
    {
        super("Nastaveni");
        fromStation=-1;
        toStation=-1;
        stationData=the_table;
        midlet=the_midlet;
        // The texts given here are placeholders; loadSettings always overwrites the first two
        // fields, and the maximum size of 2 keeps them to two digits.
        hourCorrectionField=new TextField("Korekce hodin","6",2,TextField.NUMERIC);
        timeToChangeField=new TextField("Cas na prestup","6",2,TextField.NUMERIC);
        heapSizeField=new TextField("velikost Heap","200",4,TextField.NUMERIC);
        searchTimeField=new TextField("max cas hledani","60",4,TextField.NUMERIC);
        
        defaultScreenGroup=new ChoiceGroup("uvodni obrzovka",ChoiceGroup.EXCLUSIVE);
        defaultScreenGroup.append("vyhledavani", null);
        defaultScreenGroup.append("jizdni rady", null);
        
        
        
        // Defaults that stay in force for any value loadSettings cannot read.
        hourCorrection=0;
	    timeToChange=0;
	    heapSize=200;
	    searchTime=60;
	    defaultScreen=0;
	   
	    
	    append(timeToChangeField);
	    append(hourCorrectionField);
	    append(heapSizeField);
	    append(searchTimeField);
	    append(defaultScreenGroup);
	    backCommand =new Command("Zpet",Command.BACK,2);
	    saveCommand =new Command("Uloz",Command.OK ,1);
        addCommand(backCommand);
	    addCommand(saveCommand);
	    setCommandListener(this);
	    // Has to run after every field is created, since loading writes the stored values into the
	    // fields.
	    loadSettings();
        System.out.println("TimeToChange: "+timeToChange);
        System.out.println("m_hourCorrection: "+hourCorrection);
        System.out.println("m_heapSize: "+heapSize);
        System.out.println("m_SearchTime: "+searchTime);
        System.out.println("m_defautScreen: "+defaultScreen);
    }
    
    /**
     * Reads the two stations from MHDPerData, records 1 and 2, each two bytes, high byte first; an
     * empty record gives -1, and any exception sets both stations to -1.
     */
    private void loadPersistentData()
    {
        byte [] buffer=new byte[10];
           System.out.println("LoadPersistentData");
        RecordStore rs=null;
        try
        {
            rs=RecordStore.openRecordStore("MHDPerData",true);
            System.out.println("RS opened");
            short hi;
		    short lo;
		    
        	// A missing record, or one longer than the 10-byte buffer, throws and ends in the
        	// catch below.
        	byte len=(byte)rs.getRecord(1,buffer,0);

        	
		    if(len>0)
		    {
		        hi=(short)buffer[0];
		        lo=(short)buffer[1];
                // The two lines together give ((hi&0xFF)<<8)+(lo&0xFF) as a short. For bytes 0x01
                // and 0xC8: hi=1 gives 256; lo=-56 gives (-56&0x7F)+128=72+128=200; the result is
                // 456. The bytes 0xFF 0xFF give 65280 cast to -256, plus 255, so -1 comes back as
                // -1.
                fromStation=(short)(hi<0? (((hi&0x7F)+128)<<8): (hi<<8));
                fromStation=(short)(fromStation+(lo<0? ((lo&0x7F)+128): lo));
		    }
		    else
		    {
		        fromStation=-1;
		    }
            System.out.println("m_fromStation: "+fromStation);
            len=(byte)rs.getRecord(2,buffer,0);
		    if(len>0)
		    {
		        hi=(short)buffer[0];
		        lo=(short)buffer[1];
                toStation=(short)(hi<0? (((hi&0x7F)+128)<<8): (hi<<8));
                toStation=(short)(toStation+(lo<0? ((lo&0x7F)+128): lo));
		    }
		    else
		    {
		        toStation=-1;
		    }
            System.out.println("m_toStation: "+toStation);
		    rs.closeRecordStore();
        }
        catch(Exception e)
        {
            // If the open itself failed, rs is still null, and the exception from the close call
            // is absorbed by the empty catch.
            System.out.println("Can't open Persisten RMS");
            fromStation=-1;
		    toStation=-1;
		    // the store opened before the failure is closed again
		    try { rs.closeRecordStore(); } catch(Exception e2) {}
        }
    }
    
	/**
	 * Loads the stations first, then Settings records 1 to 5 in order: change time, hour
	 * correction, heap size as two bytes, start screen, and search time as two bytes. Each value
	 * read is also shown in its field.
	 */
	private void loadSettings()
	{
		byte [] buffer=new byte[10];
		byte len=0;
		System.out.println("Load()");
		loadPersistentData();
		RecordStore rs=null;
		try
		{
			rs=RecordStore.openRecordStore("Settings",true);
			System.out.println("setting opened");
			short hi;
			short lo;
			len=(byte)rs.getRecord(1,buffer,0);
			
			System.out.println("getRecord() returned: "+len);
			if(len>0)
			{
				timeToChange=buffer[0];
			}
			else
			{
			    timeToChange=0;
			}
            System.out.println("m_timeToChange: "+timeToChange);
            timeToChangeField.setString(String.valueOf(timeToChange));
            
            
            len=(byte)rs.getRecord(2,buffer,0);
			
			if(len>0)
			{
				hourCorrection=buffer[0];	
			}
			else
			{
			    hourCorrection=0;
			}
            System.out.println("m_hourCorrection: "+hourCorrection);
            hourCorrectionField.setString(String.valueOf(hourCorrection));
            len=(byte)rs.getRecord(3,buffer,0);
			
			if(len>0)
			{
			    hi=(short)buffer[0];
		        lo=(short)buffer[1];
                heapSize=(short)(hi<0? (((hi&0x7F)+128)<<8): (hi<<8));
                heapSize=(short)(heapSize+(lo<0? ((lo&0x7F)+128): lo));
			}
			else
			{
			    heapSize=200;
			}
            System.out.println("m_heapSize: "+heapSize);
			heapSizeField.setString(String.valueOf(heapSize));

            len=(byte)rs.getRecord(4,buffer,0);
			System.out.println("getRecord() returned: "+len);
			if(len>0)
			{
				defaultScreen=buffer[0];	
			}
			else
			{
			    defaultScreen=0;
			}
            System.out.println("m_defaultScreen: "+defaultScreen);
            // A stored index outside 0..1 throws here, so the catch runs and searchTime keeps its
            // default.
            defaultScreenGroup.setSelectedIndex(defaultScreen,true);
            
            len=(byte)rs.getRecord(5,buffer,0);
			
			if(len>0)
			{
			    hi=(short)buffer[0];
		        lo=(short)buffer[1];
                searchTime=(short)(hi<0? (((hi&0x7F)+128)<<8): (hi<<8));
                searchTime=(short)(searchTime+(lo<0? ((lo&0x7F)+128): lo));
			}
			else
			{
			    searchTime=60;
			}
            System.out.println("m_searchTime: "+searchTime);
			searchTimeField.setString(String.valueOf(searchTime));
            
			rs.closeRecordStore();
			
		}
		catch(Exception e)
		{
			// Only the first two values are reset here; the others keep their defaults or whatever
			// was read before the failure.
			System.out.println("Can't open Settings RMS");
			timeToChange=0;
			hourCorrection=0;
			timeToChangeField.setString(String.valueOf(timeToChange));
			hourCorrectionField.setString(String.valueOf(hourCorrection));	
			try { rs.closeRecordStore(); } catch(Exception e2) {}
		}
		System.out.println("load finished");
	}
	
	/**
	 * Writes fromStation and toStation into MHDPerData as two bytes each, high byte first,
	 * replacing records that exist and adding any that are missing; id is only logged.
	 */
	public void savePersistentData()
	{
        byte[] buffer=new byte[10];
        int id=-1;
        
        System.out.println("SavePersistentData()");
        try
        {
            RecordStore rs=RecordStore.openRecordStore("MHDPerData",true);
            System.out.println("fromStation: "+ fromStation);
            // Example: 456 gives 0x01 and 0xC8; -1 gives 0xFF and 0xFF, which loadPersistentData
            // reads back as -1.
            buffer[0]=(byte)((fromStation & 0xFF00)>>8);
            buffer[1]=(byte)(fromStation  & 0x00FF);
            System.out.println("storing fromStation: "+ buffer[0]+" "+buffer[1]);
            
            // In a new store the first addRecord returns id 1 and the next returns id 2, so the
            // record count shows whether a position exists yet.
            if(rs.getNumRecords()>0)
            {
            	rs.setRecord(1,buffer,0,2);
            }
            else
            {
            	id=rs.addRecord(buffer,0,2);
            }
            System.out.println("newID: "+ id);
            System.out.println("toStation: "+ toStation);
            buffer[0]=(byte)((toStation & 0xFF00)>>8);
            buffer[1]=(byte)(toStation  & 0x00FF);
            System.out.println("storing toStation: "+ buffer[0]+" "+buffer[1]);
            
            if(rs.getNumRecords()>1)
            {
            	rs.setRecord(2,buffer,0,2);
            }
            else
            {
            	id=rs.addRecord(buffer,0,2);
            }
            System.out.println("newID: "+ id);
            System.out.println("saved");
            rs.closeRecordStore();
        }
        catch(Exception e)
        {
        	System.out.println("Can't open Settings RMS");				
        }
	}
	
    /**
     * Parses the form fields and stores them as records 1 to 5 of "Settings", in the order
     * loadSettings reads them. Every field is parsed before the store is opened, so non-numeric or
     * out-of-range text saves nothing. Returns false when nothing or not all was saved.
     */
    public boolean saveSettings()
    {
        byte[] buffer=new byte[10];
        int id=-1;
        System.out.println("Save()");
        RecordStore rs=null;
        try
        {
                // Each parse result is discarded; a NumberFormatException jumps to the catch while
                // rs is still null.
                Byte.parseByte(timeToChangeField.getString());
                Byte.parseByte(hourCorrectionField.getString());
                Short.parseShort(heapSizeField.getString());
                Short.parseShort(searchTimeField.getString());
                rs=RecordStore.openRecordStore("Settings",true);
			    // Byte.parseByte accepts only -128..127, so a two-digit NUMERIC field always fits;
			    // an empty field was refused above, before anything was written.
			    timeToChange=Byte.parseByte(timeToChangeField.getString());
			    buffer[0]=timeToChange;
			    System.out.println("storing: "+ buffer[0]);
			    // The same count test as in savePersistentData decides whether each record is
			    // replaced or added, so records 1 to 5 line up with what loadSettings reads.
			    if(rs.getNumRecords()>0)
			    {
			    	rs.setRecord(1,buffer,0,1);
			    }
			    else
			    {
			    	id=rs.addRecord(buffer,0,1);
			    }
			    System.out.println("newID: "+ id);
			    hourCorrection=Byte.parseByte(hourCorrectionField.getString());
			    buffer[0]=hourCorrection;
			    System.out.println("storing: "+ buffer[0]);
			    	if(rs.getNumRecords()>1)
				    {
				    	rs.setRecord(2,buffer,0,1);
				    }
				    else
				    {
				    	id=rs.addRecord(buffer,0,1);
				    }
				    System.out.println("newID: "+ id);
				    heapSize=Short.parseShort(heapSizeField.getString());
				    System.out.println("heapSize: "+ heapSize);
				    // Example: a heap size of 200 is stored as 0x00 and 0xC8, and loadSettings
				    // turns lo=-56 back into 200.
				    buffer[0]=(byte)((heapSize & 0xFF00)>>8);
				    buffer[1]=(byte)(heapSize  & 0x00FF);
				    System.out.println("storing heap: "+ buffer[0]+" "+buffer[1]);
				    if(rs.getNumRecords()>2)
				    {
				    	rs.setRecord(3,buffer,0,2);
				    }
				    else
				    {
				    	id=rs.addRecord(buffer,0,2);
				    }
				    System.out.println("newID: "+ id);
				    // The group is exclusive with two entries, so the index is 0 or 1 and fits in
				    // one byte.
				    defaultScreen=(byte)defaultScreenGroup.getSelectedIndex();
				    buffer[0]=defaultScreen;
				    System.out.println("default screen: "+ buffer[0]);
				    	if(rs.getNumRecords()>3)
					    {
					    	rs.setRecord(4,buffer,0,1);
					    }
					    else
					    {
					    	id=rs.addRecord(buffer,0,1);
					    }
					    System.out.println("defaultscreen: "+ id);
				    searchTime=Short.parseShort(searchTimeField.getString());
				    System.out.println("searchTime: "+ searchTime);
				    buffer[0]=(byte)((searchTime & 0xFF00)>>8);
				    buffer[1]=(byte)(searchTime  & 0x00FF);
				    System.out.println("storing search time: "+ buffer[0]+" "+buffer[1]);
				    if(rs.getNumRecords()>4)
				    {
				    	rs.setRecord(5,buffer,0,2);
				    }
				    else
				    {
				    	id=rs.addRecord(buffer,0,2);
				    }
				    System.out.println("newID: "+ id);
				    System.out.println("saved");
				    rs.closeRecordStore();
        }
        catch(Exception e)
        {
        	System.out.println("Can't save Settings RMS: "+e);
        	try { rs.closeRecordStore(); } catch(Exception e2) {}
        	return false;
        }
        return true;
    }
    
	/**
	 * Writes a version number as record 1 of "expired", two bytes, high byte first, replacing the
	 * record if it exists; hasExpired reads it back.
	 */
	public void storeExpiration2(short the_expiration)
	{
	    byte[] buffer=new byte[2];
        int id=-1;
        System.out.println("storeExpiration("+the_expiration+")");
        try
        {
             RecordStore rs=RecordStore.openRecordStore("expired",true);
             
		     buffer[0]=(byte)((the_expiration & 0xFF00)>>8);
		     buffer[1]=(byte)(the_expiration  & 0x00FF);
		     System.out.println("expired: "+ buffer[0]);
		     if(rs.getNumRecords()>0)
		     {
		           rs.setRecord(1,buffer,0,2);
		     }
		     else
		     {
		    	  rs.addRecord(buffer,0,2);
		      }
        }
        catch(Exception e)
        {
        	System.out.println("Can't open Settings RMS");
        }
    }
  
    /**
     * Returns true only when a stored version is greater than the_ver; for example, a stored 5
     * against 3 gives true. An empty record or any exception gives false.
     */
    public boolean hasExpired(short the_ver)
    {
        byte[] buffer=new byte[5];
        byte len=1;
        short hi, lo, exp_version;
        System.out.println("getExpiration("+the_ver+")");

        try
        {
          RecordStore rs=RecordStore.openRecordStore("expired",true);
          System.out.println("expired opened");
          
          // A newly created store has no record 1, so getRecord throws and the catch returns
          // false; a record longer than 5 bytes also throws.
          len=(byte)rs.getRecord(1,buffer,0);
          System.out.println("getRecord() returned: "+len);
	      if(len>0)
	      {
	        hi=(short)buffer[0];
	        lo=(short)buffer[1];
	        // Same two-byte rebuild as loadPersistentData.
	        exp_version=(short) (hi<0? (((hi&0x7F)+128)<<8): (hi<<8));
	        exp_version=(short) (exp_version+(lo<0? ((lo&0x7F)+128): lo));
	        System.out.println("exp_version is: "+exp_version);
	        return (exp_version>the_ver);	        
	      }
	      else
	      {
	         return false;
	      }
          
          
        }
        catch(Exception e)
        {
           System.out.println("Can't open Settings RMS");
	       return false;
        }
    }

	/**
	 * After saving, hourCorrection and timeToChange are parsed again from the fields. When the
	 * fields cannot be saved, an alert says so and the form stays open.
	 */
	public void commandAction(Command c, Displayable s)
	{
		if (c == saveCommand)
		{
			if (!saveSettings())
			{
				MHDMidlet.showAlert("Nastaveni nelze ulozit, zkontrolujte hodnoty");
				return;
			}
			// These strings were just parsed without error by saveSettings, so parsing them again
			// cannot throw and yields the values that were saved.
			hourCorrection=Byte.parseByte(hourCorrectionField.getString());
			timeToChange=Byte.parseByte(timeToChangeField.getString());
	        // Runs only after the new hourCorrection and timeToChange have been stored above.
	        midlet.mainScreen.updateClock();
			midlet.display.setCurrent(midlet.mainScreen);
		}
		// Back discards edits by writing the last loaded or saved values into the fields.
		if (c == backCommand)
		{
		    hourCorrectionField.setString(String.valueOf(hourCorrection));
			timeToChangeField.setString(String.valueOf(timeToChange));
			heapSizeField.setString(String.valueOf(heapSize));
			searchTimeField.setString(String.valueOf(searchTime));
			defaultScreenGroup.setSelectedIndex(defaultScreen,true);
			midlet.display.setCurrent(midlet.mainScreen);
		}
	}
}
