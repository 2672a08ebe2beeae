/*
 * Static navigation math for an autopilot that works out bearings, distances and destination
 * points between latitude/longitude pairs given in degrees. The rhumb-line, haversine and
 * initial-bearing formulas treat the earth as a sphere of RADIUS meters, while the Geo-named
 * methods pass an Ellipsoid to GeodeticCalculator. Most overloads unpack waypoints or
 * GlobalCoordinates, or swap the two points when forward is false, and then call the four-double
 * version. The line tests move negative longitudes up by 360 when dateLine is set, so a segment
 * crossing the antimeridian stays continuous before Geometry looks for the intersection.
 */
package autoPilot;

import static java.lang.Math.*;

import geometry.Geometry;

import org.gavaghan.geodesy.Ellipsoid;
import org.gavaghan.geodesy.GeodeticCalculator;
import org.gavaghan.geodesy.GlobalCoordinates;
import org.gavaghan.geodesy.GlobalPosition;

public class distance {

	/**
	 * Mean earth radius used by every spherical formula here, so the distances come out in meters.
	 */
	public static double RADIUS = 6.371E6;
	// radius in meters
	
	protected static double MS_TO_KTS = 1.943844;
	/**
	 * Derived as a reciprocal so the two speed factors stay exact inverses of each other.
	 */
	protected static double KTS_TO_MS = 1.0/MS_TO_KTS;

	protected static double KM_TO_NM = 0.5399568;
	protected static double NM_TO_KM = 1.0/KM_TO_NM;
	
	protected static double TO_RADIAN = 57.29577951308232;
	
	protected static double M_TO_NM = 0.0005399568;

	public static double rhumBearing(double lat1,double lon1,double lat2,double lon2,boolean forward,Ellipsoid reference){
		if(forward){
			// With forward false the endpoints are swapped, which gives the bearing from the
			// second point back to the first.
			return rhumBearing(lat1,lon1,lat2,lon2);
			}else{
			return rhumBearing(lat2,lon2,lat1,lon1);
			}

		}
	
	public static double rhumBearing(waypoints wpfrom, waypoints wpto) {
		return rhumBearing(wpfrom.lat,wpfrom.lon,wpto.lat,wpto.lon);
	}	

	public static double rhumBearing(GlobalCoordinates p1,GlobalCoordinates p2) {
		return rhumBearing(p1.getLatitude(),p1.getLongitude(),p2.getLatitude(),p2.getLongitude());

	}
	public static double rhumBearing(GlobalCoordinates p1,GlobalCoordinates p2,boolean forward,Ellipsoid reference) {
		if(forward){
			return rhumBearing(p1.getLatitude(),p1.getLongitude(),p2.getLatitude(),p2.getLongitude());
			}else{
			return rhumBearing(p2.getLatitude(),p2.getLongitude(),p1.getLatitude(),p1.getLongitude());
			}

	}
	
	public static double rhumBearing(double lat1,double lon1,double lat2,double lon2){
		lat1 = Math.toRadians(lat1);
		lat2 = Math.toRadians(lat2);
		lon1 = Math.toRadians(lon1);
		lon2 = Math.toRadians(lon2);
		// Difference of Mercator-projected latitudes, ln(tan(π/4+φ/2)), which makes a rhumb line a
		// straight line whose angle atan2 can read.
		double dlat = Math.log(Math.tan((Math.PI/4)+(lat2/2))/Math.tan((Math.PI/4)+(lat1/2)));
		double dlon = lon2 -lon1;
		if (Math.abs(dlon)>Math.PI){
			// Takes the shorter way across the antimeridian: from lon 170 to -170, dlon is -340°,
			// so it becomes 2π+dlon = 20° and the result is 90 (due east) instead of 270.
			dlon=dlon>0 ? -(2*Math.PI-dlon) : (2*Math.PI+dlon);
		}
		// Adding 360 before the modulo maps atan2's -180..180 range onto 0..360, e.g. -90 becomes
		// 270.
		return (Math.toDegrees(Math.atan2(dlon,dlat))+360) % 360;
	}
	
	public static double rhumDistance(double φ1,double λ1,double φ2,double λ2) {
		φ1 = toRadians(φ1); 
		φ2 = toRadians(φ2);
		λ1 = toRadians(λ1);
		λ2 = toRadians(λ2);
		double Δφ = φ2 - φ1;
		double Δλ = λ2 - λ1;
		double Δψ = log(tan(φ2 / 2 + PI / 4) / tan(φ1 / 2 + PI / 4));


		// q scales longitude change to true distance; on an east-west course Δψ is near 0 and
		// Δφ/Δψ would be 0/0, so cos(φ1) is used instead.
		double q = abs(Δψ) > 10e-12 ? Δφ / Δψ : cos(φ1);  // E-W course becomes ill-conditioned with 0/0

		// if dLon over 180° take shorter rhumb across anti-meridian:
		if (abs(Δλ) > PI) {
			Δλ = Δλ > 0 ? -(2 * PI - Δλ) : (2 * PI + Δλ);
			}
		// Pythagoras on the stretched grid, in radians, times RADIUS gives meters; from (0,0) to
		// (0,1) this is about 111195 m.
		return Math.sqrt(Δφ*Δφ + q*q*Δλ*Δλ) * RADIUS;

	}





	public static GlobalCoordinates rhumPoint(double lat, double lon, double distance, double bearing,Ellipsoid sphere){
		return rhumPoint(lat,lon,distance,bearing);
		}
	
	public static GlobalCoordinates rhumPoint(double φ1,double λ1, double distance, double θ) {
		// used to calculate point on route at a given distance along rhumb line

		double δ = distance / RADIUS ;  // angular distance in radians

		φ1 = toRadians(φ1); 
		λ1 = toRadians(λ1);


		// θ goes straight into cos and sin, so it is read as radians.
		double Δφ = δ * cos(θ);
		double φ2 = φ1 + Δφ;


		double Δψ = log(tan(φ2/2+PI/4)/tan(φ1/2+PI/4));

		double q = abs(Δψ) > 10e-12 ? Δφ / Δψ : cos(φ1);  // E-W course becomes ill-conditioned with 0/0


		double Δλ =δ*sin(θ)/ q;
		double λ2 = λ1 + Δλ;

		// normalise latitude if over pole
		if (abs(φ2) > PI/2)  φ2 = φ2>0 ? PI-φ2 : -PI-φ2;


		GlobalCoordinates p = new GlobalCoordinates(toDegrees(φ2),toDegrees(λ2));

		return p;
		}

	/**
	 * Haversine great-circle distance in meters on the RADIUS sphere.
	 */
	public static double distFrom(double lat1, double lng1, double lat2, double lng2) {
		double earthRadius = RADIUS;
		double dLat = Math.toRadians(lat2-lat1);
		double dLng = Math.toRadians(lng2-lng1);
		double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
				Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
				Math.sin(dLng/2) * Math.sin(dLng/2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
		// The result passes through float, so only about seven significant digits survive.
		float dist = (float) (earthRadius * c);
		return dist;
		}

	/**
	 * Planar angle in radians, from -π to π, measured from the lat axis toward the lon axis; note
	 * that the second point comes first in the parameter list.
	 */
	public static double simpleBearing(double lat2, double lon2,double lat1, double lon1, boolean dateLine){
		// With dateLine set, negative longitudes move into 180..360 so points on both sides of the
		// antimeridian subtract correctly.
		if(lon2 < 0 & dateLine){
			lon2 = 360 + lon2;}

		if(lon1 < 0 & dateLine){
			lon1 = 360 + lon1;}


		double dLat = lat2-lat1;
		double dLon = lon2-lon1;
		return Math.atan2(dLon,dLat);
		}

	/**
	 * Initial great-circle bearing in degrees, 0 to 360; from (0,0) to (0,90), y is 1 and x is 0,
	 * so atan2 gives 90.
	 */
	public static double Bearing(double lat1, double lon1,double lat2, double lon2) {
		double longitude1 = lon1;
		double longitude2 = lon2;
		double latitude1 = Math.toRadians(lat1);
		double latitude2 = Math.toRadians(lat2);
		double longDiff= Math.toRadians(longitude2-longitude1);
		double y= Math.sin(longDiff)*Math.cos(latitude2);
		double x=Math.cos(latitude1)*Math.sin(latitude2)-Math.sin(latitude1)*Math.cos(latitude2)*Math.cos(longDiff);

		return (Math.toDegrees(Math.atan2(y, x))+360)%360;

		}

	public static double distFromGeo(double latitude,double longitude,double userLat,double userLon, Ellipsoid reference){
		GeodeticCalculator geoCalc = new GeodeticCalculator();
		GlobalPosition pointA = new GlobalPosition(latitude, longitude, 0.0);
		GlobalPosition userPos = new GlobalPosition(userLat, userLon, 0.0);
		// The curve runs from the user position to the point; both are placed at height 0 on the
		// given ellipsoid.
		double distance = geoCalc.calculateGeodeticCurve(reference, userPos,pointA).getEllipsoidalDistance();
		return distance;
		}
	
	public static waypoints geoFromDistWaypoints(double latitude,double longitude,double bearing, double distance,Ellipsoid reference){
		GlobalCoordinates p1 = geoFromDist(latitude,longitude,bearing,distance,reference);

		waypoints wp = new waypoints();
		wp.lat = p1.getLatitude();
		wp.lon = p1.getLongitude();
		wp.name = "";
		
		return wp;
		}

	public static GlobalCoordinates geoFromDist(double latitude,double longitude, double bearing,double distance, Ellipsoid reference) {
		GeodeticCalculator geoCalc = new GeodeticCalculator();

		GlobalCoordinates start = new GlobalCoordinates(latitude, longitude);
		// Out parameter that calculateEndingGlobalCoordinates fills with the bearing at the
		// destination.
		double[] endBearing = new double[1];

		GlobalCoordinates dest = geoCalc.calculateEndingGlobalCoordinates(reference, start, bearing, distance, endBearing);

		return dest;

		}

	public static double dLat(double lat1,double lat2){
		// Distance along the meridian at longitude 0, always non-negative.
		return distFrom(lat1,0,lat2,0);
		}

	public static double dLon(double lon1,double lon2){
		// Distance along the equator, so it does not shrink with latitude.
		return distFrom(0,lon1,0,lon2);
		}

	/**
	 * Bearing in degrees, 0 to 360 clockwise from north, from the north and east distances, each
	 * signed by the direction of the second point.
	 */
	public static double bearing(double lat1, double lon1, double lat2, double lon2){
		// dLat and dLon carry no sign, so signum restores the direction; a second point north-west
		// of the first gives a negative east and a positive north distance, so the result lies
		// between 270 and 360.
		return (Math.toDegrees(Math.atan2(Math.signum(lon2-lon1)*dLon(lon1,lon2), Math.signum(lat2-lat1)*dLat(lat1,lat2)))+360)%360;
		}


	public static double azimuthFromGeo1(double latitude,double longitude,double userLat,double userLon,boolean forward,Ellipsoid reference){
		GeodeticCalculator geoCalc = new GeodeticCalculator();

		GlobalPosition pointA = new GlobalPosition(latitude, longitude, 0.0);
		GlobalPosition userPos = new GlobalPosition(userLat, userLon, 0.0);
		double azimuth=0;
		// Forward reads the azimuth at pointA toward userPos; otherwise it reads the reverse
		// azimuth of the curve computed from userPos to pointA.
		if(forward){
			azimuth = geoCalc.calculateGeodeticCurve(reference, pointA, userPos).getAzimuth(); 
			}else{
			azimuth = geoCalc.calculateGeodeticCurve(reference, userPos, pointA).getReverseAzimuth(); 
			}
		return azimuth;
		}

	public static double azimuthFromGeo(GlobalCoordinates pointA,GlobalCoordinates userPos,boolean forward,Ellipsoid reference){
		GeodeticCalculator geoCalc = new GeodeticCalculator();

		double azimuth=0;
		if(forward){
			azimuth = geoCalc.calculateGeodeticCurve(reference, pointA, userPos).getAzimuth(); 
			}else{
			azimuth = geoCalc.calculateGeodeticCurve(reference, userPos, pointA).getReverseAzimuth(); 
			}
		return azimuth;
		}
	
	public static double azimuthFromGeoSphere(double latitude,double longitude,double userLat,double userLon,boolean forward,Ellipsoid type){
		GeodeticCalculator geoCalc = new GeodeticCalculator();
		Ellipsoid reference = type;



		GlobalPosition pointA = new GlobalPosition(latitude, longitude, 0.0);
		GlobalPosition userPos = new GlobalPosition(userLat, userLon, 0.0);
		double azimuth=0;
		if(forward){
			azimuth = geoCalc.calculateGeodeticCurve(reference, pointA, userPos).getAzimuth(); 
			}else{
			azimuth = geoCalc.calculateGeodeticCurve(reference, userPos, pointA).getReverseAzimuth(); 
			}

		return azimuth;
		}

	public static double getKTS_TO_MS() {
		return KTS_TO_MS;
	}

	public static double getMS_TO_KTS() {
		return MS_TO_KTS;
	}

	public static double getKM_TO_NM() {
		return KM_TO_NM;
	}

	public static double getNM_TO_KM() {
		return NM_TO_KM;
	}

	public static double getTO_RADIAN() {
		return TO_RADIAN;
	}
	
	public static double distFromGeo(GlobalCoordinates p1, GlobalCoordinates p2,Ellipsoid sphere) {
		return distFromGeo(p1.getLatitude(),p1.getLongitude(),p2.getLatitude(),p2.getLongitude(),sphere);
	}

		public static boolean lineIntersects(GlobalCoordinates p1,GlobalCoordinates p2,GlobalCoordinates p3, GlobalCoordinates p4,boolean dateLine){
		// Scratch buffer for the intersection coordinates; the caller never sees them through this
		// overload.
		double [] points = new double[2];
		return lineIntersects(p1,p2,p3,p4,dateLine,points);
	}
	
	public static boolean lineIntersects(GlobalCoordinates p1,GlobalCoordinates p2,GlobalCoordinates p3, GlobalCoordinates p4,boolean dateLine, double [] points){
		// Every longitude goes through checkDateLine, so all four points share one longitude
		// convention before the segments are compared.
		int result = Geometry.findLineSegmentIntersection(p1.getLatitude(),checkDateLine(p1.getLongitude(),dateLine), 
				p2.getLatitude(), checkDateLine(p2.getLongitude(),dateLine), p3.getLatitude(),checkDateLine(p3.getLongitude(),dateLine),
				p4.getLatitude(), checkDateLine(p4.getLongitude(),dateLine), points);
		
		// Only a result of 1 from findLineSegmentIntersection counts as an intersection; any other
		// code returns false.
		if(result == 1){
			return true;
		}
		
		return false;
	}
	public static double checkDateLine(double lon, boolean dateLine){
		double lonD = lon;
		// For example, -170 becomes 190 when dateLine is true; positive values and any value with
		// dateLine false pass through unchanged.
		if(lon < 0 & dateLine){
			lonD= 360 + lon;}
		
		return lonD;
	}
	
}
