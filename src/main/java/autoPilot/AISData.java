package autoPilot;

import grib.GribFactory;
import grib.GribValues;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import javax.swing.JFrame;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.gavaghan.geodesy.Ellipsoid;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import polar.BoatPolar;

/**
 * The Class AISData.
 *
 * Class to download and process the AIS data and generate a simple summary table on the GUI
 */
public class AISData implements Runnable {

	/** The init. */
	Initialise init;
	
	/** The window. */
	Gui window;
	
	/** The gf. */
	public GribFactory gf;
	
	/** The bp. */
	public BoatPolar BP;
	
	/** The boat info. */
	Document raceInfo, boatInfo;
	
	/** The boat list. */
	public ArrayList<currentBoatInfo> boatList;
	
	/** The ais boat list. */
	public ArrayList<currentBoatInfo> AISBoatList;
	
	/** The course wplist. */
	ArrayList<waypoints> courseWPlist;
	
	/** The ais ready. */
	public boolean AISReady=false;
	
	/** The df. */
	DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	
	/** The dfz. */
	DateFormat dfz = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");

	/** The frame. */
	private JFrame frame;
	
	/** The bdt. */
	BoatDataTable bdt;
	
	/**
	 * Instantiates a new AIS data log.
	 *
	 * @param init the initialisation object
	 * @param raceInfo the race information xml/JSON file
	 * @param gf the GribFactory
	 * @param BP the BoatPolar
	 * @param courseWPlist the course wplist
	 * @param window the GUI window
	 */
	public AISData(Initialise init, Document raceInfo,GribFactory gf, BoatPolar BP,ArrayList<waypoints> courseWPlist,Gui window){ 
		this.init=init;
		this.window =window;
		this.raceInfo=raceInfo;
		this.BP=BP;
		this.gf=gf;
		this.courseWPlist=courseWPlist;
	}
	
	/**
	 * The default run() method so that this object can be run as a separate thread.
	 * Downloads AIS data from the SOL server
	 */
	public void run(){
		SOLConnection SOL = new SOLConnection();
		boolean gotBoats;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		Date updated=new Date();
		boolean started =false;
		
		long counter=0;
		// The counter advances once per 2-second pass, so the boat list is downloaded on the first
		// pass and every 15th after, about every 30 seconds; the passes between only refresh the
		// table from the last list.
		while(true){
			if(counter%15==0){	
				gotBoats=false;
				while (gotBoats==false){
					try {
						while(SOLConnection.checkConnection(window)==false){};
						boatInfo=SOL.getBoatList(init,window);
						updated=Calendar.getInstance().getTime();
						if(boatInfo!=null){gotBoats=true;}// if the boat data has been downloaded set the boolean to true to exit this while loop
					} catch (IOException e) {
						e.printStackTrace();
						// An IOException is taken as an expired token: the flag is raised and this
						// thread polls every 500 ms until the GUI clears it, then retries the
						// download.
						if(window.needNewToken==false){window.needNewToken=true;}  // request a new token
						while(window.needNewToken==true){                    // wait for the token to get updated
							try {
								Thread.sleep(500);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
								// Interruption while waiting for a token ends the thread instead
								// of retrying.
								return;
							}
						}
					}
				}// end of while (gotBoats=false)

				// process the downloaded boat data
				boatList= new ArrayList<currentBoatInfo>();
				try {
					dbf.newDocumentBuilder();
					NodeList xml=boatInfo.getDocumentElement().getElementsByTagName("boat");
					for(int i=0;i<xml.getLength();i++){
						currentBoatInfo boat = new currentBoatInfo("");
						Node n=xml.item(i);
						if (n.getNodeType() == Node.ELEMENT_NODE) {
							NodeList nodes=n.getChildNodes();
							for(int j=0; j<nodes.getLength();j++){
								// Each tag is read from its first child node; an empty element
								// gives a null child and a NullPointerException, which the catch
								// below takes.
								if("id".equals(nodes.item(j).getNodeName())){boat.id=nodes.item(j).getChildNodes().item(0).getNodeValue();}
								if ("name".equals(nodes.item(j).getNodeName())){ boat.boatName= nodes.item(j).getChildNodes().item(0).getNodeValue();}
								if("type".equals(nodes.item(j).getNodeName())){boat.type= nodes.item(j).getChildNodes().item(0).getNodeValue();}
								if("lon".equals(nodes.item(j).getNodeName())){boat.lon= Double.parseDouble(nodes.item(j).getChildNodes().item(0).getNodeValue());}
								if ("lat".equals(nodes.item(j).getNodeName())){ boat.lat= Double.parseDouble(nodes.item(j).getChildNodes().item(0).getNodeValue());}
								if ("cog".equals(nodes.item(j).getNodeName())){boat.cog= Double.parseDouble(nodes.item(j).getChildNodes().item(0).getNodeValue());}
								if("ranking".equals(nodes.item(j).getNodeName())){boat.ranking= nodes.item(j).getChildNodes().item(0).getNodeValue();}
								if ("current_leg".equals(nodes.item(j).getNodeName())){ boat.current_leg= nodes.item(j).getChildNodes().item(0).getNodeValue();}
								if("log".equals(nodes.item(j).getNodeName())){boat.log= Double.parseDouble(nodes.item(j).getChildNodes().item(0).getNodeValue());}
								if ("dtg".equals(nodes.item(j).getNodeName())){ boat.dtg= Double.parseDouble(nodes.item(j).getChildNodes().item(0).getNodeValue());}
								if ("dbl".equals(nodes.item(j).getNodeName())){ boat.dbl= Double.parseDouble(nodes.item(j).getChildNodes().item(0).getNodeValue());}	
							}
							// The id must be numeric, or the NumberFormatException escapes the
							// catch below and ends the thread.
							boat.MMSI=Integer.parseInt(boat.id);
							double lon=boat.lon;
							// When the race crosses the date line, western longitudes are shifted
							// into 180..360 for the GRIB lookup only; for example -170 becomes
							// 190. Course and distance still use the raw longitude.
							if(window.dateLine&boat.lon<0){lon+=360;}				
							// Boats are only added to the list once weather is loaded, so the list
							// stays empty until then.
							if(window.gotWeather){
								Date now =Calendar.getInstance().getTime();			
								GribValues gv = gf.getGribValues(now,lon,boat.lat);
								boat.twd=gv.twd;
								boat.tws=gv.tws;
								boat.twa=utils.bearing2twa(boat.twd,boat.cog);
								boat.sog=utils.Interpolate(BP.twa, BP.tws_ms, BP.sPD, Math.toDegrees(Math.abs(boat.twa)), boat.tws);
								boat.serverTimeStamp=now.getTime();
								// The next waypoint is taken as current_leg + 1; past the end of the
								// course list the last entry is the target.
								waypoints cw = courseWPlist.get(Math.min(Integer.parseInt(boat.current_leg)+1, courseWPlist.size()-1));
								double courseBearing=Math.toRadians(distance.rhumBearing(boat.lat,boat.lon, cw.lat, cw.lon));
								// Metres to km, then km to nautical miles.
								boat.dtt=distance.distFromGeo(boat.lat, boat.lon, cw.lat, cw.lon, Ellipsoid.Sphere)/1000*distance.KM_TO_NM; // distance to target in NM
						 	    boat.vmc=boat.sog*Math.cos(utils.bearingDiffRadians(boat.cog,courseBearing)); // velocity made good towards target
								boat.vmg=boat.sog*Math.cos(utils.bearingDiffRadians(boat.twd,boat.cog)); // velocity made good downwind
								boat.target=cw.name;
							 	// The ranking is zero-padded to six digits so the string sort in
							 	// sortBoats orders by number; for example 9 becomes "000009",
							 	// which sorts before "000010".
							 	boat.position=String.format("%06d",Integer.parseInt(boat.ranking));
 							 	// Boats whose name contains "Practice" are left out of the fleet
 							 	// list.
 							 	if(boat.boatName.contains("Practice")==false){boatList.add(boat);}	 											
							}
						}					
					}
				} catch (ParserConfigurationException | GribFactory.GribDateException | ArrayIndexOutOfBoundsException | InterruptedException | NullPointerException e) {
					e.printStackTrace();
				}
				sortBoats(boatList); // sorts by the boat ranking
			} // at this point boatList is a sorted list of all the boats in the race

			// extract the boats of interest for the GUI display
			AISBoatList=getAISBoats(boatList);
 
			//updates the boat data every 2 seconds
			if(!started){// first time through should be true
				// The table is built on the first pass, even when the list is empty.
				bdt=new BoatDataTable(AISBoatList);
				bdt.showGUI(bdt," Race : "+init.race_name);started=true;							
			}else{
				// When the row count has changed, the models are rebuilt; the in-place update
				// writes by row index and needs the same number of rows.
				if(AISBoatList.size()==bdt.model.getRowCount()){//need to check that no of boats downloaded is the same as the table in case some dropped out for some reason
					bdt.UpdateBoatDataTable(AISBoatList);
					bdt.UpdateBoatDiffTable(AISBoatList);
				}else{
					bdt.fillDataModel(AISBoatList);
					bdt.fillDiffModel(AISBoatList);
				}
				bdt.updateTitle(" Race : "+init.race_name,updated);
			}	
			AISReady=true;
			counter++;
			// An interrupt during the pause ends the loop and the thread.
			try { Thread.sleep(2000);} catch (InterruptedException e) {break;}// Wait 2 sec and check for another val
		}
	}
	
	
	/**
	 * Sort boats by position in the fleet (rank).
	 *
	 * @param boats the boats
	 */
	private void sortBoats(ArrayList<currentBoatInfo> boats) {
		Collections.sort(boats, new Comparator<currentBoatInfo>() {
	        @Override
	        public int compare(currentBoatInfo boat1, currentBoatInfo boat2) {
	            // This is a string comparison; numeric order holds only while rankings fit in the
	            // six-digit padding.
	            return boat1.position.compareTo(boat2.position);
	        }
	    });
	}

	/**
	 * Gets the AIS boats of interest.
	 *
	 * @param boatList the boat list
	 * @return the AIS boat list
	 */
	private ArrayList<currentBoatInfo> getAISBoats(ArrayList<currentBoatInfo> boatList) {
		ArrayList<currentBoatInfo> AISBoatList = new ArrayList<>();
		for(int i=0;i<boatList.size();i++){
			currentBoatInfo boat=boatList.get(i);
			// Names are matched upper-cased, so the selected names must already be upper case.
			if(inList(window.selectedAISBoatList,boat.boatName.toUpperCase())){
				AISBoatList.add(boat);
			}
			// Stops once every selected name is found; a boat name that appears twice can fill the
			// quota early.
			if(AISBoatList.size()==window.selectedAISBoatList.length){break;};
		}
		return AISBoatList;
	}
	
	/**
	 * In list.
	 *
	 * @param arr the arr
	 * @param targetValue the target value
	 * @return true, if successful
	 */
	public boolean inList(String[] arr,String targetValue){
		return Arrays.asList(arr).contains(targetValue);
	}

	/**
	 * Show GUI.
	 *
	 * @param bdt the bdt
	 */
	public void showGUI(BoatDataTable bdt){
	    //Create and set up the window.
        frame = new JFrame("Boat Data Log");
        frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE); 
        
        //Add content to the window.
        bdt.setOpaque(true); //content panes must be opaque
        frame.setContentPane(bdt);
        //Display the window.
        frame.pack();
        frame.setVisible(true);
	}
	
	/**
	 * Update title.
	 */
	public void updateTitle(){
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		frame.setTitle("Boat Data Log - last updated "+df.format(Calendar.getInstance().getTime()));
	}
}
