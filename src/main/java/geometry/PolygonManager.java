package geometry;

import autoPilot.Gui;
import autoPilot.Initialise;
import autoPilot.currentBoatInfo;
import autoPilot.distance;
import autoPilot.serverTime;
import autoPilot.utils;
import autoPilot.waypoints;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;

import org.gavaghan.geodesy.Ellipsoid;
import org.gavaghan.geodesy.GlobalCoordinates;
import org.w3c.dom.Document;

/**
 * Background thread that keeps the polygons around the boat loaded and, when st.PolyManager is
 * raised, projects the course 5000 m ahead to find the nearest land crossing.
 */
public class PolygonManager implements Runnable
{
	serverTime st;
	Gui window;
	Initialise init;
	Document raceInfo;
	
	boolean started = false;
	public HashSet<Integer> polyIDs;
	public PolyUtils pu;
	
	private double precision;
	
	private MapPolygon nearestPoly;
	private boolean inPolygonZone;

	public PolygonManager(serverTime st, Initialise init, Document raceInfo, 
			double precision, Gui window)
	{
		this.window = window;
		this.init = init;
		this.raceInfo = raceInfo;
		this.st = st;
		this.precision = precision;
	}

	@Override
	public void run() 
	{
		currentBoatInfo boat = st.boat.clone(st.boat);

		System.out.println(Calendar.getInstance().getTime().toString() + " Starting PolyMgr");

		pu = new PolyUtils(this.init, this.st, this.raceInfo, this.precision, this.window);

		pu.mp = pu.getPolygons(boat.lat, boat.lon, window);
		System.out.println(Calendar.getInstance().getTime().toString() + " PolyMgr started");


		double lastLon, lastLat;
		
		if (boat.lon < 0 & window.dateLine)
			boat.lon += 360;
		
		// The 0.05 offset makes the first pass see a changed position and run the check.
		lastLat = boat.lat+0.05;
		lastLon = boat.lon+0.05;
		while(true)
		{
			if(this.st.PolyManager)
			{
			    // Work is done only when the request flag is set and the boat has moved since the
			    // previous iteration.
			    if (boat.lat != lastLat | boat.lon != lastLon)
			    {
			    	if (boat.lon < 0 & window.dateLine)
			    		boat.lon += 360;

			    	// Check if we need to get some new polygons
		        	if 	(!st.mapLimits.contains(boat.lat,boat.lon)) 
		        	{
		        		System.out.println("************* Getting new polygons **************");

						pu = new PolyUtils(this.init, this.st, this.raceInfo, this.precision, this.window);
						pu.mp = pu.getPolygons(boat.lat, boat.lon, window);
		            }

		        	// Get list of relevant polygons within the boat's bounding box
		        	double minLat = boat.p1.getLatitude();
		        	double minLon = boat.p1.getLongitude();
		        	if (minLon < 0 & window.dateLine)
		        		minLon = minLon+ 360.0;
		        	double maxLat = boat.p3.getLatitude();
		        	double maxLon = boat.p3.getLongitude();
		        	if (maxLon < 0 & window.dateLine)
		        		maxLon = maxLon + 360.0;
		        	// The boat's p1 and p3 corners give the search box; longitudes are shifted the
		        	// same way as the grid's.
		        	polyIDs= pu.grid.getPolyListRange(minLat, minLon,
		        			maxLat, maxLon);

					GlobalCoordinates p1 = new GlobalCoordinates(boat.lat, boat.lon);						
					
					double dist = 5000.0;  
					GlobalCoordinates p2 = distance.geoFromDist(boat.lat, boat.lon,
							Math.toDegrees(st.last_cog),dist,Ellipsoid.Sphere);

					st.pInt = new GlobalCoordinates(p2.getLatitude(), p2.getLongitude());
					st.p1 = new GlobalCoordinates(p1.getLatitude(), p1.getLongitude());
					st.p2 = new GlobalCoordinates(p2.getLatitude(), p2.getLongitude());
					
					ArrayList<GlobalCoordinates>gc = this.getPolyIntersections(polyIDs, p1, p2,false);
					// A hit returns three points: the two ends of the crossed segment and the
					// intersection. With no hit, p1 and p2 remain the course line.
					if (gc.size() == 3)
					{
						st.p1 = gc.get(0);
						st.p2 = gc.get(1);
						st.pInt = gc.get(2);
					}
					
					// Both ends are pushed 10 m outward along their own line, so the segment
					// slightly overlaps what it spans.
					double P1ToP2 = distance.azimuthFromGeo(st.p1, st.p2, false,Ellipsoid.Sphere);
					st.p1 = distance.geoFromDist(st.p1.getLatitude(), st.p1.getLongitude(),
							utils.addBearingDegrees(P1ToP2,-180),10.0,Ellipsoid.Sphere);
					st.p2 = distance.geoFromDist(st.p2.getLatitude(), st.p2.getLongitude(),
							P1ToP2,10.0,Ellipsoid.Sphere);
						
					// The flag is cleared so a new check only runs on the next request.
					st.PolyManager = false;
			    }
			}
			try
	        {
				Thread.sleep(2000L);
			} catch (InterruptedException e) 
			{
				// An interrupt is the only exit from the loop.
				break;
			}
			
			lastLon = boat.lon;
			lastLat = boat.lat;

			// A fresh copy of the boat is taken each pass, so the fields read above do not change
			// during a check.
			boat = boat.clone(st.boat);
		}
		
		// TODO - write a thing that gets any glancing blow of a land mass - maybe construction a polygon is enough? 
		// or do we need to do seg-seg intersections. 

			
		// TODO Add in a spatial control that gets the bounding korner coordinates. Then get the relevant WP
		// list or list of vertices to look at, include only polygons in this area, then check for a crossing
		
		// TODO hashmap of the polygon filenames => maybe even have a polygon grid structure. 
		// Then do I need the cell limits and map limits? DO I need a map structure?
		
		// TODO hashmap of polygon IDs that are close to us. That way I can get hold of
		// each polygon and test for an intersections - going to take a while - probably 
		// 10+ polygons to test. Might need to do a desktop test of speed once we get a 
		// start on the code

	}
	
	public ArrayList<GlobalCoordinates> getPolyIntersections(HashSet<Integer> polyIDs,
			waypoints p1, waypoints p2, boolean Feedback)
	{
		GlobalCoordinates P1 = new GlobalCoordinates(p1.lat, p1.lon);
		GlobalCoordinates P2 = new GlobalCoordinates(p2.lat, p2.lon);
		return (getPolyIntersections(polyIDs,P1,P2,Feedback));
	}
	
	/**
	 * Returns an empty list when there is no crossing. Otherwise it returns the crossed segment's
	 * start, its end and the crossing point nearest p1, each tagged with the polygon and segment
	 * ids. The ids in polyIDs are used as indexes into pu.mp.
	 */
	public ArrayList<GlobalCoordinates> getPolyIntersections(HashSet<Integer> polyIDs,
			GlobalCoordinates p1, GlobalCoordinates p2, boolean Feedback)
	{
		ArrayList<GlobalCoordinates> gc=null;

		int minPolygonID = 0, minPoygonSegment=0;
		double minDist = Double.MAX_VALUE;
		boolean havePoint = false;
		
		Iterator<Integer> entries = polyIDs.iterator();
		
		
		gc = new ArrayList<GlobalCoordinates>();
		
		GlobalCoordinates intP1 = null, intP2 = null, intP3 = null;
		
		this.st.inPolygonZone = true;
		while(entries.hasNext())
		{
			int id = entries.next();
			
			MapPolygon m = pu.mp.get(id);

			// TODO Return an arraylist of all polygon intersections and use the closest one for now
			// Maybe later try and make them work in the case that we have entered more than one land mass
			// and the points aren't in start-> end order
			ArrayList<GlobalCoordinates> intP = m.map.lineIntersects(p1, p2);
			
			for (int j = 0; j<intP.size(); j++)
			{
				// Get the intersections with the closest one
				GlobalCoordinates interP = intP.get(j);
			
				double intDist = distance.distFromGeo(p1, interP, Ellipsoid.Sphere);
				this.inPolygonZone = true;
				if (havePoint)
				{
					if (intDist < minDist)
					{
						// Set the new polygon to this one
						this.nearestPoly = m.clone();
						minPolygonID = interP.getPolygonID();
						
						int kplus = 0;
						int k = interP.getSegmentID();
						
						// The segment after the last vertex wraps to vertex 0, closing the ring.
						if (k+1 == m.map.npoints)
							kplus = 0;
						else
							kplus = k+1;

						intP1 = new GlobalCoordinates(m.map.x[k],m.map.y[k]);
						intP2 = new GlobalCoordinates(m.map.x[kplus],m.map.y[kplus]); 
						intP3 = new GlobalCoordinates(interP.getLatitude(),interP.getLongitude());
						
						minPoygonSegment = k;
						minDist = intDist;
					}
				}
				else
				{
					// The first intersection found is taken outright; later ones replace it only
					// when strictly closer, so ties keep the earlier one.
					havePoint = true;

					// Set the new polygon to this one
					this.nearestPoly = m.clone();
					minPolygonID = interP.getPolygonID();
					int kplus = 0;
					int k = interP.getSegmentID();
					
					if (k+1 == m.map.npoints)
						kplus = 0;
					else
						kplus = k+1;

					intP1 = new GlobalCoordinates(m.map.x[k],m.map.y[k]);
					intP2 = new GlobalCoordinates(m.map.x[kplus],m.map.y[kplus]); 
					intP3 = new GlobalCoordinates(interP.getLatitude(),interP.getLongitude());
					
					minPoygonSegment = k;
					minDist = intDist;
				}
			}
		}
		
		if (havePoint)
		{
            intP1.setPolygonID(minPolygonID);
            intP1.setSegmentID(minPoygonSegment);
            intP2.setPolygonID(minPolygonID);
            intP2.setSegmentID(minPoygonSegment);
            intP3.setPolygonID(minPolygonID);
            intP3.setSegmentID(minPoygonSegment);
            gc.add(intP1);
            gc.add(intP2);
            gc.add(intP3);
		}
		return gc;

	}
}
