/*
 * Holds one boat's live race state and fills it from the race server's XML reply. getBoatInfo
 * builds the request URL, parses each boat element into the fields, then derives a padded ranking,
 * a small search box around the position, a finished flag and the chat lists. It reports failures
 * to the window and returns false. clone and boatFromWaypoint make new instances from an existing
 * boat or from a waypoint.
 */
package autoPilot;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.gavaghan.geodesy.GlobalCoordinates;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class currentBoatInfo {
	public String position;
	public String id;
	public String boatName;
	public String last_cmd_type;
	public String current_leg;
	public String ranking;
	public String type;
	public String finish_time;
	public String[] messageBoatName;
	public String[] msg;
	public double lat;
	public double lon;
	public double cog;
	public double twa;
	public double tws;
	public double twd;
	public double eff;
	public double dist_loss;
	public double dtg;
	public double log;
	public double vmg;
	public double vmc;
	public double dbl;
	public double serverTimeStamp;
	public double sog;
	public boolean serverTimeRunning;
	public String target;
	public double dtt;
	public GlobalCoordinates p1;
	public GlobalCoordinates p3;
	public int MMSI;
	public boolean race_finished;
	/**
	 * Formats the timestamp put in front of error messages written to the window.
	 */
	DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	
	public currentBoatInfo(String boatName){
		serverTimeRunning=false;
		this.boatName=boatName;
		race_finished=false;
		twa=0;
		tws=0;
		sog=0;
		lon=0;
		lat=0;
		cog=0;
		twd=0;
		eff=0;
		dbl=0;
		dist_loss=0;
	}
	
	public boolean getBoatInfo(String ext, String Pass,
			double getXMLTimeTrack,int room_id, Gui window) {
		
		// The timestamp gets six decimals in English locale, so the decimal mark is a dot whatever
		// the default locale, e.g. 1234.5 becomes "1234.500000".
		String URLString = AutoPilot.solURL+ext + "?timestamp="
				+ String.format(Locale.ENGLISH, "%.6f",  getXMLTimeTrack)
				+ ";token=" + Pass + ";room_id=" + room_id;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db;
		Document doc = null;
		try {
			// Do not resolve external entities in the server response
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			db = dbf.newDocumentBuilder();
			URL url = new URL(URLString);
			
			URLConnection urlConnection = url.openConnection();
			try{
				doc = db.parse(urlConnection.getInputStream());
			}catch (IOException e)
			{
				// A failed read returns false before any field is touched, so the previous values
				// stay in place.
				window.addOutputLine("Connection error connecting to www.sailonline.org. Check your Internet.");
				return false;
			}
			// Every boat element is scanned and each known tag overwrites its field, so with
			// several boat elements the last one's values remain, and tags that are absent keep
			// their earlier values.
			NodeList xml = doc.getDocumentElement().getElementsByTagName(
					"boat");

			for (int i = 0; i < xml.getLength(); i++) {
				Node n = xml.item(i);
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					NodeList nodes = n.getChildNodes();

					for (int j = 0; j < nodes.getLength(); j++) {
						// Each value is the text of the element's first child; an empty element
						// has no child, which ends in a NullPointerException caught below.
						if ("twa".equals(nodes.item(j).getNodeName()))
							twa = Double.parseDouble(nodes.item(j)
									.getChildNodes().item(0).getNodeValue());
						if ("tws".equals(nodes.item(j).getNodeName()))
							tws = Double.parseDouble(nodes.item(j)
									.getChildNodes().item(0).getNodeValue());
						if ("sog".equals(nodes.item(j).getNodeName()))
							sog = Double.parseDouble(nodes.item(j)
									.getChildNodes().item(0).getNodeValue());
						if ("lon".equals(nodes.item(j).getNodeName()))
							lon = Double.parseDouble(nodes.item(j)
									.getChildNodes().item(0).getNodeValue());
						if ("lat".equals(nodes.item(j).getNodeName()))
							lat = Double.parseDouble(nodes.item(j)
									.getChildNodes().item(0).getNodeValue());
						if ("sog".equals(nodes.item(j).getNodeName()))
							sog = Double.parseDouble(nodes.item(j)
									.getChildNodes().item(0).getNodeValue());
						if ("cog".equals(nodes.item(j).getNodeName()))
							cog = Double.parseDouble(nodes.item(j)
									.getChildNodes().item(0).getNodeValue());
						if ("twd".equals(nodes.item(j).getNodeName()))
							twd = Double.parseDouble(nodes.item(j)
									.getChildNodes().item(0).getNodeValue());
						if ("efficiency".equals(nodes.item(j).getNodeName()))
							eff = Double.parseDouble(nodes.item(j)
									.getChildNodes().item(0).getNodeValue());
						if ("dbl".equals(nodes.item(j).getNodeName()))
							dbl = Double.parseDouble(nodes.item(j)
									.getChildNodes().item(0).getNodeValue());
						if ("dtg".equals(nodes.item(j).getNodeName()))
							dtg = Double.parseDouble(nodes.item(j)
									.getChildNodes().item(0).getNodeValue());
						if ("last_cmd_type".equals(nodes.item(j)
								.getNodeName()))
							last_cmd_type = nodes.item(j).getChildNodes()
									.item(0).getNodeValue();
						if ("ranking".equals(nodes.item(j).getNodeName()))
							ranking = nodes.item(j).getChildNodes().item(0)
									.getNodeValue();
						if ("current_leg".equals(nodes.item(j).getNodeName()))
							current_leg = nodes.item(j).getChildNodes()
									.item(0).getNodeValue();
						if ("name".equals(nodes.item(j).getNodeName()))
							boatName = nodes.item(j).getChildNodes().item(0)
									.getNodeValue();
						if ("id".equals(nodes.item(j).getNodeName()))
							id = nodes.item(j).getChildNodes().item(0)
									.getNodeValue();
					} // end child Nodes
	
				} // end if it is an Element
			} // end each Node
			// To Pad out the position so that alphabetical=numerical order
			position = String.format("%06d", Integer.parseInt(ranking));
//			Set up polygon to search AIS data base
			double offset = 0.015;
			// A box of ±0.015 degrees around the boat, e.g. lat 10.0 gives 9.985 to 10.015; it is
			// built before the dateline shift, so it uses the server's longitude.
			p1 = new GlobalCoordinates(lat - offset, lon - offset);
			p3 = new GlobalCoordinates(lat + offset, lon + offset);
			// When window.dateLine is set, negative longitudes move into the 180 to 360 range,
			// e.g. -170 becomes 190, so positions on both sides of the antimeridian lie on one
			// scale.
			if ((window.dateLine)&(lon<0))
			{
				lon=lon+360;
			}

			// The presence of a finish_time element marks the race finished; nothing here sets
			// race_finished back to false.
			finish_time=SOLConnection.getElements(doc,"finish_time");
			if(finish_time!=null){
				race_finished=true;
			}
			messageBoatName=SOLConnection.getElementList(doc, "chat", "name");
			msg=SOLConnection.getElementList(doc, "chat", "msg");

		} catch (SAXException | ParserConfigurationException | IOException | NullPointerException | NumberFormatException se) {
			// Parse, URL and number errors, including a missing ranking (parseInt of null throws
			// NumberFormatException), are reported with a timestamp and return false; fields
			// assigned before the error keep their new values.
			window.addOutputLine(df.format(Calendar.getInstance().getTime())+" Error getting boat data.");
			window.addOutputLine(se.getMessage());
			se.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Copies the listed fields into a new instance built from bd, not from this object; id,
	 * position, type, finish_time, target, dtt, log, vmg, vmc, MMSI and the chat arrays keep their
	 * defaults, and p1 and p3 refer to the same objects as in bd.
	 */
	public currentBoatInfo clone(currentBoatInfo bd){
		currentBoatInfo nbd = new currentBoatInfo(bd.boatName);
		nbd.boatName=bd.boatName;
		nbd.cog=bd.cog;
		nbd.current_leg=bd.current_leg;
		nbd.dbl=bd.dbl;
		nbd.dist_loss=bd.dist_loss;
		nbd.dtg=bd.dtg;
		nbd.dist_loss=bd.dist_loss;
		nbd.eff=bd.eff;
		nbd.last_cmd_type=bd.last_cmd_type;
		nbd.lat=bd.lat;
		nbd.lon=bd.lon;
		nbd.ranking=bd.ranking;
		nbd.serverTimeStamp=bd.serverTimeStamp;
		nbd.sog=bd.sog;
		nbd.twa=bd.twa;
		nbd.tws=bd.tws;
		nbd.twd=bd.twd;
		nbd.serverTimeRunning=bd.serverTimeRunning;
		nbd.race_finished=bd.race_finished;
		nbd.p1=bd.p1;
		nbd.p3=bd.p3;
		return nbd;
	}
	
	/**
	 * Maps a waypoint onto a boat: performanceLoss goes to eff, bearing to cog and arrivalTime to
	 * serverTimeStamp, while every other field keeps the constructor's defaults.
	 */
	public currentBoatInfo boatFromWaypoint(waypoints wp){
		currentBoatInfo boat = new currentBoatInfo(wp.name);
		boat.eff=wp.performanceLoss;
		boat.cog=wp.bearing;
		boat.lat=wp.lat;
		boat.lon=wp.lon;
		boat.twa=wp.twa;
		boat.sog=wp.sog;
		boat.serverTimeStamp=wp.arrivalTime;
		return boat;
	}

}
