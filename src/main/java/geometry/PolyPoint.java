package geometry;

import java.util.ArrayList;

import org.gavaghan.geodesy.GlobalCoordinates;

public class PolyPoint {
	
	public int npoints;
	int ptr;
	int intSegment=0;/* internal segment in the polygon, useful when intersecting lines */
	private int polyID=0;
	public double[]x;
	public double[]y;
	boolean dateLine;
	private double precision;
	public PolyPoint(boolean dateLine, double precision){
		npoints=0;
		this.dateLine=dateLine;
		this.precision=precision;
	}
	public void addPoint(double xpnt,double ypnt){
	    // Arrays grow by exactly one per call, copying all points each time, so building n points
	    // costs O(n squared).
	    if(npoints>0){
            double []bx=new double[npoints];
            double []by=new double[npoints];
            for (int i=0;i<npoints;i++){
            	bx[i]=x[i];
            	by[i]=y[i];
            }
            x=new double[npoints+1];
            y=new double[npoints+1];
            
            for (int i=0;i<npoints;i++){
            	x[i]=bx[i];
            	y[i]=by[i];
            }
	    }else{
	    	x=new double[npoints+1];
            y=new double[npoints+1];
	    }
	    x[npoints]=xpnt;y[npoints]=ypnt;
	    npoints++;

	}
	
    public boolean contains(double pointX, double pointY) {
        return Geometry.isPointInsidePolygon(x,y,pointX,checkDateLine(pointY));
    }	
	
	/*
	 * Intersect a line with all segments
	 * returns the intersection points
	 * */
	public ArrayList<GlobalCoordinates> lineIntersects(GlobalCoordinates p1, GlobalCoordinates p2){
		ArrayList<GlobalCoordinates> inter=new ArrayList<GlobalCoordinates>();
		int kplus=0;
		// Every index is treated as a segment start, including the last one, which pairs with
		// point 0 to close the ring.
		for(int k=0;k<this.x.length;k++){
			double points[]=new double[2];
			kplus=checkClosure(k);
			// Coordinates are scaled by precision before intersecting and divided back after, so
			// precision must be nonzero.
			int result=Geometry.findLineSegmentIntersection(
					this.x[k]*precision, this.y[k]*precision, 
					this.x[kplus]*precision, this.y[kplus]*precision,
					p1.getLatitude()*precision, checkDateLine(p1.getLongitude())*precision,
					p2.getLatitude()*precision, checkDateLine(p2.getLongitude())*precision,
					points);
			if(result==1){
				/* it intersects */
				int id=getID();
				GlobalCoordinates p=new GlobalCoordinates(points[0]/precision, points[1]/precision);
				p.setPolygonID(id);
				p.setSegmentID(k);
				inter.add(p);
			}
		}
		return inter;
	}
	
	/* shifts negative longitudes by 360 when the polygon crosses the date line */
	private double checkDateLine(double lon){
		double lonD=lon;
		// Both operands are already boolean, so the non-short-circuit & gives the same result as
		// &&.
		if(lon<0 & dateLine) lonD=lon+360;
		return lonD;
	}
	
	public void setID(int id){ polyID=id;}
	public int getID(){ return polyID;}
	
	private int checkClosure(int k){
		if(k+1==this.x.length){
			return 0;
		}else{
			return k+1;
		}
	}
	
	public GlobalCoordinates getPointFromSeg(int id,boolean forward){
		int k=id;
		if(forward){
		// Forward returns the point two past the segment start, wrapping at the end; e.g. with 4
		// points id 1 gives index 3 and id 2 gives index 0, as backward gives the point before
		// the segment start.
		k=checkClosure(checkClosure(id));
		}else{
			if(id==0){
				k=this.x.length-1;
			}else{
				k=id-1;
			}
		}
		return new GlobalCoordinates(this.x[k], this.y[k]);
	}
}
