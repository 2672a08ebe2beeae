package autoPilot;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

import org.gavaghan.geodesy.Ellipsoid;
import org.gavaghan.geodesy.GlobalCoordinates;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pt.elvenex.gpx.beans.Gpx;
import pt.elvenex.gpx.beans.Point;
import pt.elvenex.gpx.io.GpxFileIo;

/** The waypoints class contains all information about each waypoint.   Named constants are used to
 * identify the different types of waypoint.  A static method 'Load' parses the file contents  and will return an array of
 * waypoint data to the calling method. The content of a waypoint file line looks like this:
 *   <br><br><code>Waypoint1 , C ,   36.400000 ,  -5.000000 </code>       
 *   <br><br>where the waypoint Name and control characters are separated by a comma, with the control characters
 *   immediately following the waypoint name.   The lat and lon coordinates follow the control characters, and are
 *   both separated by a comma.
 *   <p><code>Waypoint2 , TP  ,   36.500000 ,  -5.000000 , 2023/01/13 12:00:00 </code>       
 *   <br><br>The waypoint date value is OPTIONAL and is only used for waypoints where AutoPilot mode is enabled.  
 *   This causes the autopilot to start at this date/time.
 *   <br>The date format is yyyy/MM/dd HH:mm:ss
 *   <br><br>A line starting with "WPName" is a header line and is skipped. A waypoint name starting with "!" marks
 *   the waypoint as passed.
 *   <br><br>The first control character sets the tracking/steering method:
 *  <li><b>T</b> - Follow the waypoint line.
 *  <li><b>C</b> - Cut across the waypoint line.
 *	<li><b>H</b>, <b>N</b>, <b>W</b> - Hopping, with the hop type H, N or W.
 *  <li><b>S</b> - Hopping (hop type H) using multiple paths.
 *  <li><b>F</b> - Finish waypoint.
 *  <li><b>-</b> - maximize VMG Using Port Tack.
 *  <li><b>+</b> - maximize VMG Using Starboard Tack.
 *  <li><b>V</b> - maximize VMG on Port tack and allow switching tack.
 *  <li><b>M</b> - as V, additionally using multiple paths.
 *  <br>The VMG values only apply when VMG is enabled for the load.
 *  <br><br>The second control character sets the performance loss handling:
 *  <li><b>P</b> - use Performance Loss and add the delay.
 *  <li><b>E</b> - use Performance Loss without the delay.
 *  <li><b>N</b> - no Performance Loss, add the delay.
 *  <li><b>O</b> - no Performance Loss and no delay.
*/


public class waypoints {

	public double lat;
	public double lon;
	public double bearing;
	public double performanceLoss = 1; 
	public double twa, sog,previousTWA,DCValue,nextBearing,nextTWA;
	public String name,control, targetName="";
	public String DCCommand;
	public int id,twaSign;                // twaSign - sign of the TWA either positive or negative if tacking 
	public boolean passed,steerCC,usePL,twaNotOK = false, hopping = false,lastWP, finishWP = false, hasAPDate = false,
			       APSleepOver = false,wpLoaded,maxVMG,targetWP = false,gybeMark = false,up, useMaxVMG, writeWP = true, endWaypoint = false;
	public long arrivalTime = Long.MAX_VALUE, timeToNextWaypoint,startTime;
	public short wpType, hopType;
	public final short DC = 0;               
	public final short PORT_WP = 1;
	public final short STARTBOARD_WP = 2;
	public final short WP = 3;
	public final short COURSE = 4;  // used when loading in an array of potential waypoints into the GUI.   Avoids extra DOM parsing
	public final short DP = 5;
	public final short H = 1;
	public final short N = 2;
	public final short W = 3;
	public boolean switchVMG = false,multiPath=false;
	public static DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	public long APstartDate;
	public boolean plWP = false,addDelay = true;
	public double gybeTWA,tws;
	public boolean APWP = true; // special waypoints used only by the AP - ignore for sailing purposes 
	/**
	 * 
	 * Main 'Load' method.  Parse the input data file and return an array of waypoints.
	 * @param inFileName - the filename passed from the calling method
	 * @param window - the GUI window
	 * @return WPlist - the waypoint list
	 * 
	 */


	public static ArrayList<waypoints> Load( String inFileName, Initialise init, boolean useVMC, boolean checkDuplicate, boolean checkDate, Gui window) {

		ArrayList<waypoints> wplist = new ArrayList<waypoints>();
		HashMap<String, Integer> hm = new HashMap<String, Integer>();
		boolean loadError = false;
		if(inFileName.length() <=1) {
			window.addOutputLine("ERROR: Waypoint filename is blank");
			return wplist;}

		FileReader filein;
		try
		{
			filein = new FileReader(inFileName);
		}

		catch (FileNotFoundException e)
		{
			window.addOutputLine("ERROR: Waypoint file "+ inFileName + " not found.");
			wplist = null;
			return null;

		}
		// The extension is taken from the first '.', so "route.v2.csv" gives ".v2.csv" and a name
		// with no '.' is read as text; only an exact ".gpx" suffix after the first dot takes the GPX
		// path.
		String fileExtension = inFileName.substring(Math.max(inFileName.indexOf('.'), 0), inFileName.length());
		window.addOutputLine("Reading waypoints from " + inFileName);

		// The FileReader opened above is closed unused on this path; GPX points get only name, lat
		// and lon, with default control flags.
		if(fileExtension.matches(".gpx"))
		{
			try { filein.close(); } catch (IOException e) { }
			wplist = loadGPX( inFileName, window);
			return wplist;	
		}


		BufferedReader reader = new BufferedReader(filein);
		String buffer;
		int i = 0;
		waypoints lastwp = new waypoints();
		boolean started = false;
		try {
			long lastWPStartTime = Calendar.getInstance().getTimeInMillis();
			String lastWPName = "current";
			while ((buffer = reader.readLine()) != null) {
				waypoints wp = new waypoints();
				String[] nextLine= buffer.split(",");  
				i++;
				if(nextLine[0].trim().matches("WPName")) continue;  // skip header line
				
				if(nextLine.length > 3)
				{

					wp.name = nextLine[0].trim();
					wp.control = nextLine[1].replaceAll("\\s","").toUpperCase(); // split off the control characters
					checkWPType(wp, init.steerCC, init.usePerformanceLoss,useVMC );
					if(nextLine.length == 5){
						try {
							// df is a shared static SimpleDateFormat; the parse is lenient and
							// tolerates the leading space after the comma, but the formatter is
							// not thread-safe.
							wp.APstartDate = df.parse(nextLine[4]).getTime(); 
							wp.hasAPDate = true;
							if(!wp.passed)
							{
								// Non-short-circuit '|': with checkDate off every date is
								// accepted; otherwise each unpassed date must be strictly later
								// than the previous accepted one, starting from the load time.
								if(!checkDate | (wp.APstartDate - lastWPStartTime > 0))
								{
									lastWPStartTime = wp.APstartDate; lastWPName = wp.name;
								}
								else
								{
									window.addOutputLine("\nWaypoint " + wp.name + " start time " + df.format(wp.APstartDate) + " is earlier than " + lastWPName + " start time " + df.format(lastWPStartTime) + ". Date cleared\n");
									// Only the date is dropped; the waypoint itself is still
									// loaded.
									wp.hasAPDate = false;

								}
							}
						}
						catch(ParseException e)
						{
							window.addOutputLine("\nWaypoint " + wp.name + " start time " + nextLine[4] + " is an invalid date. Aborted\n");
							wplist.clear();
							JOptionPane.showMessageDialog(window, "Waypoint " + wp.name  +" start time " + nextLine[4] + " is an invalid date. Aborted",  "Waypoint Read Error", JOptionPane.ERROR_MESSAGE);
							return wplist;
						}

					}
					// Duplicate names abort the whole load and return an empty list; j is the file
					// line number of the earlier waypoint, counting the header and invalid lines.
					if(hm.get(wp.name)!=null & checkDuplicate)
					{
						int j = hm.get(wp.name);
						window.addOutputLine("\nWaypoint " + wp.name + " has identical name to number " + j + ". Aborted\n");
						wplist.clear();
						JOptionPane.showMessageDialog(window, "Waypoint " + wp.name  +" has identical name to number " + j + ". Aborted",  "Waypoint Read Error", JOptionPane.ERROR_MESSAGE);
						return wplist;
					}


					if(wp.maxVMG)
						window.addOutputLine("Waypoint " + wp.name + " is a maxVMG waypoint with TWA sign " + wp.twaSign);
					wp.lat = Double.parseDouble(nextLine[2].replaceAll("\\s",""));
					wp.lon = Double.parseDouble(nextLine[3].replaceAll("\\s","")); 
					// A line with longitude exactly 0 is silently dropped, neither added nor used
					// as the comparison point for the next line.
					if(wp.lon != 0) {
						if(started)
						{
							// Rejects consecutive waypoints with identical lat and lon unless
							// exactly one of them is passed; only adjacent lines are compared, not
							// the whole list.
							if(!(wp.lon != lastwp.lon| wp.lat != lastwp.lat | wp.passed ^ lastwp.passed) & checkDuplicate)
							{
								window.addOutputLine("\nWaypoint " + wp.name + " has identical coordinates to " + lastwp.name + ". Aborted\n");
								wplist.clear();
								JOptionPane.showMessageDialog(window, "\nWaypoint " + wp.name  +" has identical coordinates to " + lastwp.name + ". Aborted",  "Waypoint Read Error", JOptionPane.ERROR_MESSAGE);
								return wplist;
							}
							else 
							{
								wplist.add(wp);
								hm.put(wp.name, i);
							}
						}
						else
						{
							wplist.add(wp);
							hm.put(wp.name, i);

						}
						// Only these four fields are copied, so lastwp tracks the previous
						// accepted waypoint without aliasing it.
						lastwp.lon = wp.lon;
						lastwp.lat = wp.lat;
						lastwp.name = wp.name;
						lastwp.passed = wp.passed;
						started = true;
					}
				}
				else
				{
					window.addOutputLine("Waypoint " + buffer  + " is invalid.");
					loadError=true;
				}						
			}
		}
		catch (IOException | NumberFormatException e1) {		
			JOptionPane.showMessageDialog(window, "Error reading line " + i + " from file " + inFileName,  "Waypoint Read Error", JOptionPane.ERROR_MESSAGE);
			window.addOutputLine("Error reading line " + i + " from file " + inFileName);
			e1.printStackTrace();
			return wplist ;
		}
		try {
			filein.close();
			reader.close();
		} catch (IOException e) {
			window.addOutputLine("Error Closing File " + inFileName);
			e.printStackTrace();
		}
		// A clean load rewrites the source file through Dump, so the file is normalised to
		// fixed-width columns and "!" prefixes on every successful load.
		if(loadError) {
			JOptionPane.showMessageDialog(window, "Errors loading waypoints - check Feedback for details.", "Waypoint Read Error", JOptionPane.ERROR_MESSAGE);
		}
		else
			Dump(init, wplist, inFileName, true, false);
			
		return wplist;	
	}

	public static boolean makeBackupFile(String inFileName, Gui window){
		File inFile, outFile = null;
		String outFileName;
		String fileExtension = inFileName.substring(inFileName.indexOf('.'), inFileName.length());
		String appendage = "";
		int counter = 0;
		inFile = new File(inFileName);
		// Tries name_backup.ext, then name_backup_1.ext, name_backup_2.ext and so on until a name
		// is free; like Load, it splits on the first '.'.
		do {
			outFileName = inFileName.substring(0, inFileName.indexOf('.')) +  "_backup" + appendage +  fileExtension;
			outFile = new File(outFileName);
	        counter++;
		    appendage =  "_" + Integer.toString(counter);    
		} while (outFile.exists());
		
		try {
			utils.CopyFile(inFile, outFile);
			return true;
		} catch (IOException e) {
			window.addOutputLine("Could not make backup waypoint file " + outFileName);
			return false;
		}
		
		
	}
	
	private static  ArrayList<waypoints> loadGPX(String inFileName, Gui window) {

		ArrayList<waypoints> wplist = new ArrayList<waypoints>();
		Gpx gpx = GpxFileIo.parseIn(inFileName);
		List<Point> ptList = gpx.getPoints();
		Iterator<Point> it = ptList.iterator();
		while (it.hasNext())
		{
			Point pt1 = it.next();
			waypoints wp = new waypoints();
			wp.lat = pt1.getLatitude();
			wp.lon = pt1.getLongitude();
			wp.name = pt1.getName().trim();
			wplist.add(wp);
		}

		return wplist;
	}

	/**
	 * Determine waypoint type from waypoint control code:
	 * If next waypoint is a hopping waypoint, cut across and steer on a heading
	 * otherwise follow the line and use the chosen steering method to control 
	 * the autopilot.
	 * @param wp - the original waypoint
	 */

	public static void checkWPType(waypoints wp,boolean steerCC, boolean usePerformanceLoss, boolean useVMG) {

		// All flags are reset first so a reused waypoint does not keep values from an earlier
		// control code.
		if(wp.name.startsWith("!")) wp.passed = true;
		else wp.passed = false;
		wp.maxVMG = false;
		wp.twaSign = 1;
		wp.hopping = false;
		wp.hopType = wp.H;
		wp.steerCC = steerCC;
		wp.usePL = usePerformanceLoss;
		wp.wpType = wp.WP;
		
		// A single-character control code sets the steering only, leaving the performance loss
		// defaults above.
		if(wp.control.length() > 0) {
			String control1 = wp.control.substring(0, 1);
			String control2 = wp.control.length() > 1 ? wp.control.substring(1,2) : "";

			// The performance loss code is applied before the steering code; unknown letters leave
			// usePL from the load settings and addDelay unchanged.
			switch (control2){

			case "E" :
			{
				wp.usePL = true; wp.addDelay = false;
			} break;
			case "N" :
			{
				wp.usePL = false; wp.addDelay = true;
			}break;
			case "O" :
			{
				wp.usePL = false; wp.addDelay = false;
			} break;
			case "P" :
			{
				wp.usePL = true; wp.addDelay = true;
			} break;
			}
			switch (control1){

			case "-" :
			{
				// Without VMG the tack codes only force line-following steering; maxVMG, twaSign
				// and wpType stay at their defaults.
				if(useVMG){
					wp.maxVMG = true; wp.twaSign = -1; wp.wpType = wp.PORT_WP;
				}
				wp.steerCC = false;
			}
			break;

			case "+" :
			{
				if(useVMG){
					wp.maxVMG = true; wp.twaSign = 1; wp.wpType = wp.STARTBOARD_WP;
				}
				wp.steerCC = false;
			}
			break;

			case "H": 
			{
				wp.hopping = true; wp.steerCC = true; wp.hopType = wp.H;
			}
			break;

			case "N" :
			{
				wp.hopping = true; wp.steerCC = true; wp.hopType = wp.N;				
			}
			break;

			case "W" :
			{
				wp.hopping = true; wp.steerCC = true; wp.hopType = wp.W;				
			}
			break;
			case "C" :
			{
				wp.steerCC = true;
			}
			break; 

			case "T" :
			{
				wp.steerCC = false;
			}
			break; 
			case "V" :
			{
				if(useVMG){
					wp.maxVMG = true; wp.twaSign = -1; wp.wpType = wp.PORT_WP;
					wp.switchVMG = true;
				}
				wp.steerCC = false;
			}
			break; 

			case "M" :
			{
				if(useVMG){
					wp.maxVMG = true; wp.twaSign = -1; wp.wpType = wp.PORT_WP;
					wp.switchVMG = true; wp.multiPath = true;
				}
				wp.steerCC = false;
			}
			break; 

			// F only sets finishWP; steering keeps the load default.
			case "F" :
			{
				wp.finishWP = true;
			}
			break; 
			case "S" :
			{
				wp.hopping = true; wp.steerCC = true;
				wp.hopType = wp.H;
				wp.multiPath = true;
			}
			break;
			}
		}
	}


	/*******************************************************************************************************************
	 * ******************************************************************************************************************
	 * 
	 * The getCurrentWaypoint method returns the next waypoint the AutoPilot must navigate towards as a waypoint object.
	 * If checkTime is set, waypoints whose arrival time is in the past are marked as passed and skipped.<br>
	 * If there are no upcoming waypoints, the returned waypoint is flagged as the last waypoint.
	 * 
	 *******************************************************************************************************************/


	public static waypoints getCurrentWaypoint(ArrayList<waypoints> wplist, boolean checkTime, Gui window){	

		waypoints wp = new waypoints();
		wp.lastWP = true;
		
		long currentTime = Calendar.getInstance().getTimeInMillis();

		for(int i = 0; i < wplist.size(); i++) {			//Go through each waypoint
			wp = wplist.get(i); //Initialize wp
			wp.id = i;
			if(checkTime) {
				// arrivalTime defaults to Long.MAX_VALUE, so waypoints that have not been timed
				// are never auto-passed.
				if(wp.arrivalTime < currentTime) { //If the waypoint's time is past current time
					wp.passed = true; //Mark the waypoint as passed
					wplist.set(i,wp); //Store the updated waypoint
				}
			}
			if(!wp.passed) { //If the waypoint is not passed
				window.addOutputLine("Got WP : " + wp.name  + " size : " + wplist.size() + " index : " + i);
				// The first unpassed waypoint is returned; lastWP tells the caller whether any
				// waypoint follows it in the list.
				if(i== (wplist.size() -1)) { //If the current waypoint is the last waypoint
					wp.lastWP = true; //Flag it as the last waypoint
					window.addOutputLine("Got WP : " + wp.name  + " size : " + wplist.size() + " index : " + i + " LW : " + wp.lastWP);
					wp.lastWP = true; //Finished		
				}
				else { //If the current waypoint is not the last waypoint
					wp.lastWP = false; //More waypoints follow
					window.addOutputLine("Got WP : " + wp.name  + " size : " + wplist.size() + " index : " + i + " LW : " + wp.lastWP);
				}
				return wp; //Return the current waypoint
			} //End of if
		}
		//All waypoints have been passed
		wp.lastWP = true; //Set to finish
		return wp;
	}

	
	public static ArrayList<waypoints> getCurrentWaypointList(Initialise init, ArrayList<waypoints> wplist, ArrayList<waypoints> updateList, HashMap<String, Integer> wpMap, Gui window){
		
		ArrayList<waypoints> tmpList = new ArrayList<waypoints>();
		ArrayList<waypoints> retList = new ArrayList<waypoints>();


		waypoints wp = new waypoints();
		waypoints wp2 = new waypoints();
		HashMap<String, Integer> tempHM = new HashMap<String, Integer>();
		
		wp.lastWP = true;
		long currentWPTime;
		long currentTime = Calendar.getInstance().getTimeInMillis();

		for(int i = 0; i < wplist.size(); i++) {			//Go through each waypoint		
			wp = wplist.get(i); 
			// Maps every waypoint name, passed or not, to its index in wplist so setPassed can
			// find targets.
			tempHM.put(wp.name, i);
			if(!wp.passed) { // If the waypoint is not passed
				tmpList.add(wp);
			}			
		}
		
		if(tmpList.size() > 0) {
			wp = tmpList.get(0);
			currentWPTime = currentTime;
			for(int i = 0; i < tmpList.size(); i++) {			//Go through each remaining waypoint			
				wp = tmpList.get(i); 
				if(i == (tmpList.size() -1)) {
					wp.lastWP = true; //Flag it as the last waypoint
					retList.add(wp);
					return retList;
				}
				else
				{
					wp.lastWP = false; //More waypoints follow
					retList.add(wp);
					wplist = setPassed(tempHM, wplist, wp);
					// Collection stops at the first waypoint more than 30 s (30000 ms) after the
					// previous one; for the first waypoint the reference is now.
					if((wp.arrivalTime - currentWPTime) > 30000)
					{
						// The file is rewritten only when at least one earlier waypoint was marked
						// passed in updateList.
						if(retList.size() > 1)
							Dump(init, updateList, init.wayPointFile, true, false);
						return retList;
					}
					updateList = setPassed(wpMap, updateList, wp);
					currentWPTime = wp.arrivalTime;
					wp = wp2;
					System.out.println("getCurrentWaypointList: Got WP : " + wp.name  + " size : " + wplist.size() + " index : " + i + " LW : " + wp.lastWP);
				}
			}
		}	
		else
			return retList;


		

		return retList;
	
	}

	private static ArrayList<waypoints> setPassed(HashMap<String, Integer> tempHM,	ArrayList<waypoints> wplist, waypoints wp) {
		// Marks the waypoint named in targetName as passed; an empty or unknown targetName changes
		// nothing. The list is modified in place and also returned.
		if(tempHM.get(wp.targetName)!=null) {
			int j = tempHM.get(wp.targetName);
			waypoints checkWP = wplist.get(j);
			checkWP.passed = true;
			wplist.set(j, checkWP);
			System.out.println("getCurrentWaypointList: Setting WP  " + checkWP.name + " to passed.");
			
		}
		
		return wplist;
	}

	/**
	 * 
	 * Dump the content of the waypoint array into the waypoint file, including any autopilot start dates.<br>
	 * Passed waypoints are prefixed with "!" if addRounded is set; waypoints are renamed WPnnn if useWPName is set.
	 * 
	 * @return true unless the file could not be written
	 * 
	 */
	public static boolean Dump(Initialise init, ArrayList<waypoints> wplist, String inFileName, boolean addRounded, boolean useWPName) {

		int i = 0;
		FileWriter fileout;
		try {
			fileout = new FileWriter(inFileName);
			BufferedWriter bw = new BufferedWriter(fileout);
			String lineContent = "";
			for( i=0; i < wplist.size(); i++)
			{
				waypoints wp = wplist.get(i);
				// Waypoints of type DP are never written to the file.
				if(wp.wpType==wp.DP) wp.writeWP = false;
				else  wp.writeWP = true;
				if(wp.writeWP) {
					String c1 = "T";
					String c2 = "N";
					// A waypoint without a control code gets one from the load defaults, for
					// example "CP" with steerCC and performance loss both on; the waypoint itself
					// is updated.
					if(wp.control==null){
						if(init.usePerformanceLoss) c2 ="P";
						if(init.steerCC) c1 ="C";
						wp.control = c1 + c2;
					}
					String wpName;
					if(!useWPName) wpName = wp.name;
					else wpName = String.format("WP%03d", i);

					// The "!" is added only once, so reloading the file keeps it passed without
					// doubling the prefix.
					if((addRounded) && !wpName.startsWith("!") & wp.passed) wpName = "!" + wpName;
					
					// Fixed-width columns: name padded to 16, control to 4, lat and lon to 13 with
					// six decimals.
					lineContent = utils.padRight(wpName,16) + "," + utils.padLeft(wp.control, 4) +" ," + utils.padLeft(String.format("%.6f ,", wp.lat),13) + utils.padLeft( String.format("%.6f " , wp.lon), 13);
					if(wp.hasAPDate )
						lineContent += ", "  + df.format(wp.APstartDate);
					// Lines end in CRLF whatever the platform.
					bw.write(lineContent +"\r\n");
				}
			}

			try {
				bw.close();
				fileout.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}	
		} catch (IOException e) {
			System.out.println("Cannot write " + inFileName);
			e.printStackTrace();
			return false;
		}
		return true;
	}


	public static ArrayList<waypoints> getCourseWaypoints(Initialise init,Document raceInfo, Boolean checkLonLat, double minlat, double maxlat, double minlon, double maxlon, boolean loadAdditionalWaypoints, Gui window){

		ArrayList<waypoints> courseWPlist = new ArrayList<waypoints>();	// Create Arraylist for WP objects that are on the course
		ArrayList<waypoints> AdditionalCourseWPlist = new ArrayList<waypoints>();	// Create Arraylist for additional course WP objects

		// The waypoints element's name, lon and lat children are read; a missing child leaves the
		// name null or the coordinate at 0.
		NodeList xml = raceInfo.getDocumentElement().getElementsByTagName("waypoint");
		for (int i = 0; i < xml.getLength(); i++) { 
			waypoints cwp = new waypoints();
			cwp.maxVMG = false;
			cwp.twaSign = 1;
			cwp.steerCC = init.steerCC;
			cwp.usePL = init.usePerformanceLoss;

			Node n = xml.item(i);      
			// check the content type of the node
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) n;
				NodeList nodes = e.getChildNodes();
				for(int j=0; j < nodes.getLength(); j++){
					if ("name".equals(nodes.item(j).getNodeName())) {
						cwp.name =  nodes.item(j).getChildNodes().item(0).getNodeValue();
					}
					if ("lon".equals(nodes.item(j).getNodeName())) {
						cwp.lon = Double.parseDouble(nodes.item(j).getChildNodes().item(0).getNodeValue());
					}
					if ("lat".equals(nodes.item(j).getNodeName())) {
						cwp.lat = Double.parseDouble(nodes.item(j).getChildNodes().item(0).getNodeValue());
					}
				}
			}
			if(checkLonLat){
				if( (cwp.lon >= minlon) & (cwp.lon <= maxlon) & (cwp.lat >= minlat) & (cwp.lat <= maxlat)){
					window.addOutputLine("Loaded " + cwp.name );
					cwp.wpType = cwp.COURSE;
					courseWPlist.add(cwp);
				}
			}
			else {
				cwp.wpType = cwp.COURSE;
				courseWPlist.add(cwp);
			}
		}

		int numWaypoints = courseWPlist.size();
		//create a temporary waypoint for the finish line estimation
		waypoints cwpfin = new waypoints();
		waypoints cwp1 = new waypoints();
		waypoints cwp0 = new waypoints();
		
		// Requires at least two course waypoints, otherwise the index is out of range; the last
		// two define the final leg.
		cwp0 = courseWPlist.get(numWaypoints -2);
		cwp1= courseWPlist.get(numWaypoints -1);
		// bearing of the last course leg; the finish points lie perpendicular to it
		double bearing = Math.toRadians(distance.rhumBearing(cwp0.lat, cwp0.lon, cwp1.lat, cwp1.lon));

		// The finish points lie at the goal radius either side of the last waypoint, perpendicular
		// to the final leg, "Finish B" at +90 degrees.
		double bearingA = bearing + Math.toRadians(90);
		cwpfin.maxVMG = false;
		cwpfin.twaSign = 1;

		double finish_line = getFinishLine(raceInfo); // get the finish radius
		// finish_line is in nautical miles and is converted to metres on a spherical earth; for
		// example 2 NM gives 2 × 1.852 × 1000 = 3704 m.
		GlobalCoordinates dest = distance.geoFromDist(cwp1.lat, cwp1.lon, Math.toDegrees(bearingA),finish_line * distance.NM_TO_KM * 1000, Ellipsoid.Sphere);
		cwpfin.lat = dest.getLatitude();
		cwpfin.lon = dest.getLongitude();
		cwpfin.name = "Finish B";
		cwpfin.wpType = cwpfin.COURSE;
		courseWPlist.add(cwpfin);
		cwpfin = new waypoints();
		bearingA = bearing - Math.toRadians(90);
		dest = distance.geoFromDist(cwp1.lat, cwp1.lon, Math.toDegrees(bearingA),finish_line * distance.NM_TO_KM * 1000, Ellipsoid.Sphere);
		cwpfin.lat = dest.getLatitude();
		cwpfin.lon = dest.getLongitude();
		cwpfin.maxVMG = false;
		cwpfin.twaSign = 1;
		cwpfin.name = "Finish A";
		cwpfin.wpType = cwpfin.COURSE;
		courseWPlist.add(cwpfin);
		int numAdditionaWP = 0;

		if(loadAdditionalWaypoints && !init.courseWPFile.matches("")) {
			// Additional waypoints are loaded with duplicate and date checks off; a missing file
			// gives null and is skipped.
			AdditionalCourseWPlist = Load(init.courseWPFile, init, false, false, false, window);

			if(AdditionalCourseWPlist != null ){
				for(int i = 0; i < AdditionalCourseWPlist.size(); i++){
					waypoints coursewp = AdditionalCourseWPlist.get(i);
					coursewp.wpType = coursewp.COURSE;
					courseWPlist.add(coursewp);
				} 
				numAdditionaWP = AdditionalCourseWPlist.size();
			}
		}

		// numWaypoints counts only the course waypoints, without the two finish points.
		window.addOutputLine("Loaded " + numWaypoints + " course waypoints and " + numAdditionaWP + " additional waypoints.");
		return courseWPlist;
	}


	/*************************************************************************************************************************
	 * ***************************************************************************************************************************
	 * 
	 * Get the finish radius ("goal_radius") from the race info document.
	 * 
	 * @param raceInfo - the RaceInfo document
	 * 
	 * @return finish_line - the finish radius as a double
	 **************************************************************************************************************************/


	public static double getFinishLine(Document raceInfo){

		// Throws if goal_radius is missing or not numeric.
		double finish_line = Double.valueOf(SOLConnection.getElements(raceInfo, "goal_radius"));
		return finish_line;
	}

	/**
	 * 
	 * Dump the waypoint data to a GPX file as waypoints and as a route.
	 */
	public static void WriteWPGpx(String routeName, String outFileName, ArrayList<waypoints> WPlist, Gui window){

		FileWriter fileout = null;
		try {

			fileout = new FileWriter(outFileName);
		} catch (IOException e) {
			System.out.println("Cannot Open File " + outFileName);
			e.printStackTrace();
			return;
		}
		BufferedWriter bufferedWriter = new BufferedWriter(fileout); 
		// GPX 1.1 output: every waypoint is written twice, first as wpt and then as rtept of one
		// route; names are not XML-escaped.
		String lineContent = "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\"";
		writeLine(bufferedWriter, lineContent);
		lineContent = "	    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";
		writeLine(bufferedWriter, lineContent);
		lineContent = "	    xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\"";
		writeLine(bufferedWriter, lineContent);
		lineContent = "	    version=\"1.1\"";
		writeLine(bufferedWriter, lineContent);
		lineContent = "	    creator=\"AutoGribLoader\">"; 
		writeLine(bufferedWriter, lineContent);
		waypoints wp = new waypoints();

		for(int i = 0; i < WPlist.size(); i++) {	        //List waypoint data
			wp = WPlist.get(i);
			lineContent = "  <wpt lat=\"" + wp.lat + "\" lon=\"" + wp.lon + "\">";
			writeLine(bufferedWriter, lineContent);
			lineContent = " 	<name>" + wp.name + "</name>";
			writeLine(bufferedWriter, lineContent);
			lineContent = " 	<type>" + routeName + "</type>";
			writeLine(bufferedWriter, lineContent);
			lineContent = "	</wpt>";
			writeLine(bufferedWriter, lineContent);
		}
		lineContent = "  <rte>";
		writeLine(bufferedWriter, lineContent);
		lineContent = "    <name>" + routeName + "</name>";
		writeLine(bufferedWriter, lineContent);

		for(int i = 0; i < WPlist.size(); i++) {	        //List waypoint data
			wp = WPlist.get(i);
			lineContent = "    <rtept lat=\"" + wp.lat + "\" lon=\"" + wp.lon + "\">";
			writeLine(bufferedWriter, lineContent);
			lineContent = " 	  <name>" + wp.name + "</name>";
			writeLine(bufferedWriter, lineContent);
			lineContent = "	  </rtept>";
			writeLine(bufferedWriter, lineContent);
		}
		lineContent = "  </rte>";
		writeLine(bufferedWriter, lineContent);
		lineContent = "</gpx>";
		writeLine(bufferedWriter, lineContent);
		closeFile(bufferedWriter,fileout);
	}

	private static FileWriter openFile(String FN) {

		FileWriter FW;
		try
		{
			FW = new FileWriter(FN);
			return FW;
		}
		catch (IOException e){
			System.out.println("Cannot Open File " + FN);
			e.printStackTrace();
		}
		return null;
	}

	private static void writeLine(BufferedWriter BW, String LineContent) {
		try {
			BW.write( LineContent + "\n");
		} catch (IOException e1) {		
			e1.printStackTrace();
		}

	}

	private static void closeFile(BufferedWriter BW, FileWriter FW) {

		try {
			BW.close();
			FW.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * A field-by-field copy; tws, startTime, plWP, DCValue source fields and others not listed
	 * keep their defaults, and strings are shared.
	 */
	public waypoints cloneWP(waypoints wpIn){
		waypoints wpOut = new waypoints();
		wpOut.APWP = wpIn.APWP;
		wpOut.addDelay = wpIn.addDelay;
		wpOut.arrivalTime = wpIn.arrivalTime;
		wpOut.bearing = wpIn.bearing;
		wpOut.control = wpIn.control;
		wpOut.DCCommand = wpIn.DCCommand;
		wpOut.DCValue = wpIn.DCValue;
		wpOut.endWaypoint = wpIn.endWaypoint;
		wpOut.finishWP = wpIn.finishWP;
		wpOut.gybeMark = wpIn.gybeMark;
		wpOut.gybeTWA = wpIn.gybeTWA;
		wpOut.APstartDate = wpIn.APstartDate;
		wpOut.hasAPDate = wpIn.hasAPDate;
		wpOut.hopping = wpIn.hopping;
		wpOut.hopType = wpIn.hopType;
		wpOut.id = wpIn.id;
		wpOut.lastWP = wpIn.lastWP;
		wpOut.lat = wpIn.lat;
		wpOut.lon = wpIn.lon;
		wpOut.maxVMG = wpIn.maxVMG;
		wpOut.multiPath = wpIn.multiPath;
		wpOut.name = wpIn.name;
		wpOut.nextBearing = wpIn.nextBearing;
		wpOut.nextTWA = wpIn.nextTWA;
		wpOut.passed = wpIn.passed;
		wpOut.performanceLoss = wpIn.performanceLoss; 
		wpOut.previousTWA = wpIn.previousTWA;
		wpOut.sog = wpIn.sog;
		wpOut.steerCC = wpIn.steerCC;
		wpOut.switchVMG = wpIn.switchVMG;
		wpOut.targetName = wpIn.targetName;
		wpOut.targetWP = wpIn.targetWP;
		wpOut.timeToNextWaypoint = wpIn.timeToNextWaypoint;
		wpOut.twa = wpIn.twa;
		wpOut.twaNotOK = wpIn.twaNotOK;
		wpOut.twaSign = wpIn.twaSign;
		wpOut.up = wpIn.up;
		wpOut.useMaxVMG = wpIn.useMaxVMG;
		wpOut.usePL = wpIn.usePL;
		wpOut.wpLoaded = wpIn.wpLoaded;
		wpOut.wpType = wpIn.wpType;
		wpOut.writeWP = wpIn.writeWP;
		
		return wpOut;
	}
	
	public String setName (SimpleDateFormat dfs, waypoints wp){
		// Angles are stored in radians and shown in degrees; performance loss is shown as a
		// percentage, for example 0.95 gives "95.0".
		return dfs.format(wp.arrivalTime) + " PL " + String.format("%.1f",wp.performanceLoss*100) + String.format(" BRG %.1f", Math.toDegrees(wp.bearing)) + String.format(" TWA %.1f", Math.toDegrees(wp.twa)) + String.format(" TWS %.1f", wp.tws * distance.getMS_TO_KTS()) + String.format(" SOG %.1f", wp.sog);
	}
	
	public String setName (SimpleDateFormat dfwp, waypoints wp, DCFactory dc){
		return dfwp.format(wp.arrivalTime) + " " + dc.command + " " + String.format("%.1f",Math.toDegrees(dc.value)) + " PL " + String.format("%.1f",wp.performanceLoss*100) + String.format(" BRG %.1f", Math.toDegrees(wp.bearing)) + String.format(" TWA %.1f", Math.toDegrees(wp.twa)) + String.format(" TWS %.1f", wp.tws * distance.getMS_TO_KTS()) + String.format(" SOG %.1f", wp.sog);
	}


}
