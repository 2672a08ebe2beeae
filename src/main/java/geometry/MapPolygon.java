/*
 * Wraps a PolyPoint outline and, in the constructor, finds its bounding box with x read as
 * latitude and y as longitude, keeping that box both as four numbers and as a four-corner
 * PolyPoint with the same date-line flag and precision; clone gives a shallow copy.
 */
package geometry;

public class MapPolygon implements Cloneable {
    public double min_lat=0.,min_lon=0.,max_lat=0.,max_lon=0.;
    PolyPoint polyLimits;
    public PolyPoint map;

    private double precision;
    
    public MapPolygon(PolyPoint map, double precision){
	    this.map=map;
	    this.precision=precision;
	    // With no points the bounds stay at zero and polyLimits stays null.
	    if(map.npoints>0){
	    	/* find minimum and maximum dim */
			min_lat=this.map.x[0];max_lat=this.map.x[0];min_lon=this.map.y[0];max_lon=this.map.y[0];
			for (int i=1;i<map.npoints;i++) {
				if(min_lat>this.map.x[i]) min_lat=this.map.x[i];
				if(max_lat<this.map.x[i]) max_lat=this.map.x[i];
				if(min_lon>this.map.y[i]) min_lon=this.map.y[i];
				if(max_lon<this.map.y[i]) max_lon=this.map.y[i];
			}
			
			// The corners are added in order around the rectangle, so consecutive points form its
			// four edges.
			polyLimits=new PolyPoint(map.dateLine,precision);
			polyLimits.addPoint(min_lat, min_lon);
			polyLimits.addPoint(min_lat, max_lon);
			polyLimits.addPoint(max_lat, max_lon);
			polyLimits.addPoint(max_lat, min_lon);
			
	    }
	    
    }

	
	@Override
	public MapPolygon clone(){
	  try {
         // Object.clone copies field references, so the copy shares map and polyLimits with this
         // object.
         return (MapPolygon) super.clone();
	  } catch (CloneNotSupportedException e) {
	         e.printStackTrace();
	         throw new RuntimeException(); //should never happen since we implement Cloneable
	  }

	}
}
