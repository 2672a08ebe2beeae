package org.gavaghan.geodesy;

import java.io.Serializable;

/**
 * Representation of a point on the Earth.
 */
@SuppressWarnings("serial")
public class GlobalCoordinates implements
		Comparable<GlobalCoordinates>, Serializable {
/**
 * Convert the WGS-84 reference ellipsoid coordinates of this object to
 * canonical form.  The latitude is reduced to the range [-90, 90].  If the
 * latitude goes outside that range, the longitude is flipped 180 degrees.
 * The longitude is reduced to the range (-180, 180].
 */
private void canonicalize()
{
	// reduce the latitude to the range [-180, 180]
	mLatitude = ( mLatitude + 180.0 ) % 360.0;
	// Java's % keeps the dividend's sign, so negative input needs +360 to land in [0, 360).
	// Example: -200 gives -20, then 340, then 160.
	if ( mLatitude < 0.0 )
		mLatitude += 360.0;
	mLatitude -= 180.0;

	// force into the range [-90, 90]
	if ( mLatitude > 90.0 )
	{
		// Past a pole the point lies on the opposite meridian: 100 becomes 80 and the longitude
		// turns by 180.
		mLatitude = 180.0 - mLatitude;
		mLongitude += 180.0;
	}
	else if ( mLatitude < -90.0 )
	{
		mLatitude = -180.0 - mLatitude;
		mLongitude += 180.0;
	}

	// reduce the longitude to the range (-180, 180]
	mLongitude = ( mLongitude + 180.0 ) % 360.0;
	// Using <= sends -180 (and 180) to +180, keeping the open end at -180. Example: -180 gives 0,
	// then 360, then 180.
	if ( mLongitude <= 0.0 )
		mLongitude += 360.0;
	mLongitude -= 180.0;
}

/**
 * Latitude in degrees, geodetic.
 */
private double mLatitude;
/**
 * Longitude in degrees, geodetic.
 */
private double mLongitude;
/** For storing polygon segment */
private int polygonID, polygonSeg;

/**
 * Create a new object from the given latitude and longitude.
 * The coordinates are immediately converted to canonical form.
 *
 * @param	latitude	latitude in degrees (on WGS84 ellipsoid)
 * @param	longitude	longitude in degrees (on WGS84 ellipsoid)
 */
public GlobalCoordinates( double latitude, double longitude )
{
	mLatitude = latitude;
	mLongitude = longitude;
	// The latitude is reduced first because a pole crossing changes the longitude too.
	canonicalize();
}

/**
 * Get the latitude in decimal degrees.
 * @return the latitude
 */
public double getLatitude()
{
	return mLatitude;
}
public void setLatitude(double latitude)
{
	this.mLatitude = latitude;
	// Canonicalizing here may also turn the stored longitude by 180.
	canonicalize();
}

/**
 * Get the longitude in decimal degrees.
 * @return the longitude
 */
public double getLongitude()
{
	return mLongitude;
}
public void setLongitude(double longitude)
{
	this.mLongitude = longitude;
	canonicalize();
}

public void setPolygonID(int polyID) {polygonID = polyID;}
public int getPolygonID() {return polygonID;}
public void setSegmentID(int segID) {polygonSeg = segID;}
public int getSegmentID() {return polygonSeg;}

/* (non-Javadoc)
 * @see java.lang.Comparable#compareTo(java.lang.Object)
 */
@Override
public int compareTo(GlobalCoordinates other) {
	int retval = 0;
	// Longitude is compared first, then latitude. Polygon and segment IDs are ignored, as in
	// equals.
	if (mLongitude < other.mLongitude) { retval = -1; }
	else if (mLongitude > other.mLongitude) { retval = 1; }
	else if (mLatitude < other.mLatitude) { retval = -1; }
	else if (mLatitude > other.mLatitude) { retval = 1; }

	return retval;
}


/* (non-Javadoc)
 * @see java.lang.Object#clone()
 */
@Override
public GlobalCoordinates clone() {

	// The constructor does not take the IDs, so they are copied after it.
	GlobalCoordinates out = new GlobalCoordinates(getLatitude(), getLongitude());
	out.setPolygonID(polygonID);
	out.setSegmentID(polygonSeg);

	return out;
}

/* (non-Javadoc)
 * @see java.lang.Object#hashCode()
 */
@Override
public int hashCode() {
	// Equal coordinates give equal products, so this agrees with equals. Every point on the
	// equator or the zero meridian gets the same hash.
	return (int) ((mLongitude * mLatitude * 1000000 + 1021)) * 1000033;
}

/* (non-Javadoc)
 * @see java.lang.Object#equals(java.lang.Object)
 */
@Override
public boolean equals(Object obj) {
	if (!(obj instanceof GlobalCoordinates)) { return false; }

	GlobalCoordinates other = (GlobalCoordinates) obj;
	if (mLongitude == other.mLongitude && mLatitude == other.mLatitude) {
		return true;
	}
	else {
		return false;
	}
}


/**
 * Get the current GlobalCoordinates as a user-readable String.
 * @return in the form LAT;LON;
 */
public String toString()
{
	StringBuffer buffer = new StringBuffer();
	// The sign is carried by the N/S letter, so the number is printed unsigned. Zero prints as N,
	// or as E for longitude.
	buffer.append(Math.abs(mLatitude));
	buffer.append(mLatitude >= 0.0? 'N' : 'S');
	buffer.append(';');
	buffer.append(Math.abs(mLongitude));
	buffer.append(mLongitude >= 0.0? 'E' : 'W');
	buffer.append(';');
	return buffer.toString();
}



}
