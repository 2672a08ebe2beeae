/*
 * Holds a tilemap string with its longitude and latitude bounds.
 */
package polar;

class mapTileData {
	String tilemap;
	double minlon, maxlon, minlat, maxlat;

}
