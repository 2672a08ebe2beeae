/*
 * Spatial index that files integer polygon IDs into cells of 0.01 degrees over a fixed latitude
 * and longitude extent given to the constructor. The grid is indexed first by longitude cell, then
 * by latitude cell, and each cell's index is the truncated (value - minimum) / step. addPolyPoint
 * registers an ID in every cell under the bounding box of a segment. getPolyList returns the set
 * of one cell, and getPolyListRange returns the union of the sets over a box.
 */
package geometry;

import java.util.ArrayList;
import java.util.HashSet;

/* class to find a PolyPolygon containing a location */
public class PolyGrid {
	
	 ArrayList<ArrayList<HashSet<Integer>>> grid;
	
	 
	 int nlat,nlon;/* number of lat and lon */
     double dlat=.01,dlon=.01;
	 double minLat,minLon;
	 double maxLat,maxLon;
	 
	
	public PolyGrid(double minLat,double minLon,double maxLat,double maxLon){
		/* assume a .01 degrees for now... */
		this.minLat=minLat;
		this.minLon=minLon;
		this.maxLat=maxLat;
		this.maxLon=maxLon;
		
	    // The +1 gives values right at the maximum their own cell, so a span of 0.05 degrees gives
	    // 6 cells.
	    nlat=  (int) ((maxLat-minLat)/dlat)+1;
	    nlon=  (int) ((maxLon-minLon)/dlon)+1;
	    
		grid=new ArrayList<ArrayList<HashSet<Integer>>>();
		
		for(int j=0;j<nlon;j++){
			ArrayList<HashSet<Integer>> lon=new ArrayList<HashSet<Integer>>();
			for(int i=0;i<nlat;i++){
				HashSet<Integer> poly=new HashSet<Integer>();
				lon.add(poly);
			}
			grid.add(lon);
		}

	}
	
	public HashSet<Integer> getPolyList(double lat,double lon){
		/* get a list of polygon IDs within the neighbourhood of a lat and lon */
		
		HashSet<Integer> polyList=new HashSet<Integer>();
		
		// The cast truncates toward zero, so a point up to one cell below the minimum still lands
		// in cell 0; for example, an offset of -0.5 becomes 0.
		int latOffset=(int) ((lat-minLat)/dlat);
		int lonOffset=(int) ((lon-minLon)/dlon);
		
		// Outside the grid, the fresh empty set is returned instead.
		if(Geometry.isBetween(0,nlon, lonOffset)){
			/* within range */
			ArrayList<HashSet<Integer>> lonList=grid.get(lonOffset);
			if(Geometry.isBetween(0,nlat,latOffset)){
				// This is the grid's own stored set, not a copy, so changing the result changes
				// the index.
				polyList=lonList.get(latOffset);
			}
		}
		
		return polyList;
	}
	
	/**
	 * Endpoints are ordered first, so argument order does not matter; a box reaching past the grid
	 * makes ArrayList.get throw IndexOutOfBoundsException.
	 */
	public void addPolyPoint(double Latpnt1,double Lonpnt1,double Latpnt2,double Lonpnt2,int polyID){
		/* adds a polygon ID to all ranges containing a point within the minmax
		 * box or x y combinations  */
		double minLatPoint=Latpnt1<Latpnt2 ? Latpnt1:Latpnt2;
		double maxLatPoint=Latpnt2<Latpnt1 ? Latpnt1:Latpnt2;
		
		double minLonPoint=Lonpnt1<Lonpnt2 ? Lonpnt1:Lonpnt2;
		double maxLonPoint=Lonpnt2<Lonpnt1 ? Lonpnt1:Lonpnt2;
		
		double dlat1=minLatPoint-minLat;
		double dlon1=minLonPoint-minLon;
		double dlat2=maxLatPoint-minLat;
		double dlon2=maxLonPoint-minLon;
		
		int ndlat1=(int) (dlat1/dlat);
		int ndlon1=(int) (dlon1/dlon);
		int ndlat2=(int) (dlat2/dlat);
		int ndlon2=(int) (dlon2/dlon);
		HashSet<Integer> polyList = new HashSet<Integer>();
		
		int minLatOffset=ndlat1;
		int minlonOffset=ndlon1;
		int maxLatOffset=ndlat2;
		int maxlonOffset=ndlon2;
		
		
		
		for(int j=minlonOffset;j<=maxlonOffset;j++){
			ArrayList<HashSet<Integer>> lonList=grid.get(j);
			for(int i=minLatOffset;i<=maxLatOffset;i++){
				polyList=lonList.get(i);
				polyList.add(polyID);
				lonList.set(i, polyList);
				
			}
			grid.set(j, lonList);
		}
		
		
	}
	
	/**
	 * Endpoints are not reordered here: if Latpnt1 falls in cell 5 and Latpnt2 in cell 3, the
	 * inner loop never runs and the result is empty.
	 */
	public HashSet<Integer> getPolyListRange(double Latpnt1,double Lonpnt1,double Latpnt2,double Lonpnt2){
		/* get a list of all points between points x1,y1,x2,y2  */
		
		double minLatpnt=Latpnt1;
		double maxLatpnt=Latpnt2;
		double minLonpnt=Lonpnt1;
		double maxLonpnt=Lonpnt2;
		
		double dlat1=minLatpnt-minLat;
		double dlon1=minLonpnt-minLon;
		double dlat2=maxLatpnt-minLat;
		double dlon2=maxLonpnt-minLon;
		
		int ndlat1=(int) (dlat1/dlat);
		int ndlon1=(int) (dlon1/dlon);
		int ndlat2=(int) (dlat2/dlat);
		int ndlon2=(int) (dlon2/dlon);
		HashSet<Integer> polyList = new HashSet<Integer>();
		
		int minLatOffset=ndlat1;
		int minlonOffset=ndlon1;
		int maxLatOffset=ndlat2;
		int maxlonOffset=ndlon2;
		
		HashSet<Integer> hl=new HashSet<Integer>();
		
		for(int j=minlonOffset;j<=maxlonOffset;j++){
			ArrayList<HashSet<Integer>> lonList=grid.get(j);
			for(int i=minLatOffset;i<=maxLatOffset;i++){
				polyList=lonList.get(i);
				// A union is used, so an ID found in several cells is reported once.
				hl.addAll(polyList);
			}
		}
		
		
		return hl;
	}
}
