package geometry;

import autoPilot.AutoPilot;
import autoPilot.Gui;
import autoPilot.Initialise;
import autoPilot.SOLConnection;
import autoPilot.serverTime;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.w3c.dom.Document;

/**
 * Loads map polygons from cached XML tiles around a position, downloading and unpacking any tile
 * not yet in the local library. minLat/maxLat/minLon/maxLon hold the union of the cell boxes read
 * so far, and cnt numbers the polygons across every tile loaded by one outer call.
 */
public class PolyUtils
{
	double minLon=0, maxLon=0, minLat=0, maxLat=0;
	int cnt = 0;

	private Initialise init;
	private serverTime st;
	public Gui window;
	public PolyGrid grid;
	private Document raceInfo;
	public ArrayList<MapPolygon> mp; 
	private double precision;
	
	public PolyUtils(Initialise init, serverTime st, Document raceInfo, double precision, Gui window)
	{
		this.init = init;
		this.st = st;
		this.window = window;
		this.raceInfo = raceInfo;
		this.precision = precision;
	}
	
	/**
	 * Loads the tile holding the position, then the three neighbours on the side of the quadrant
	 * the position lies in, so up to four tiles are read. It also sets st.mapLimits and
	 * st.cellLimits from the cell boxes and replaces this.grid.
	 */
	public ArrayList<MapPolygon> getPolygons(double lat, double lon, Gui window) 
	{
		ArrayList<MapPolygon> poly = new ArrayList<MapPolygon>();
		String tilemap = SOLConnection.getElements(raceInfo,"tilemap");
	
		int factor = 1;
		// Tiles span 2 degrees when the tilemap is "i", otherwise 1, so indices and grid bounds
		// scale by factor.
		if (tilemap.matches("i"))
			factor = 2;
		
		double lonDL = lon;
		// With dateLine set, western longitudes move into 180..360 so a track across the
		// antimeridian stays continuous.
		if (lonDL < 0 & window.dateLine)
			lonDL += 360;
			
		int latInt, lonInt;
		
		// Snaps down to a multiple of factor, so the tile holds the position; e.g. factor 2, lon
		// -3.5 gives -4, lon -4 gives -4 and lon 0.5 gives 0.
		lonInt = (int) Math.floor(lonDL);
		lonInt -= Math.floorMod(lonInt, factor);
		latInt = (int) Math.floor(lat);
		latInt -= Math.floorMod(latInt, factor);
		
		double gridLonMin=0, gridLatMin=0, gridLonMax=0, gridLatMax=0;
		
		// Grid covering the surrounding tiles
		gridLonMin = lonInt - 1.0  * factor;
		gridLatMin = latInt - 1.0  * factor;
		gridLonMax = lonInt + 2.0 * factor;
		gridLatMax = latInt + 2.0 * factor;
		
		this.grid = new PolyGrid(gridLatMin, gridLonMin, gridLatMax, gridLonMax);
		
		// TODO - add the transition to previous 360 value
		int imin = (lonInt / factor + 180 / factor);
		
		int jmin = (latInt / factor + 90 / factor);
		int ival = imin;
		// Columns at or past 360/factor wrap back to the files named from -180.
		if (imin >= 360/factor & window.dateLine)
			ival = imin - 360/factor;
		
		File tileDir = new File("tiles");
		if (!init.tileLibrary.matches(""))
			tileDir = new File(init.tileLibrary + System.getProperty("file.separator") + "tiles");
		if(!tileDir.exists())
		{
			boolean result = false;
			try
		    {
		        tileDir.mkdir();
		        result = true;
		    } 
		    catch(SecurityException se)
		    {
		    	window.addOutputLine("Unable to create directory " + tileDir.getAbsolutePath());
		    	return poly;
		    }        
		    if(result) 
		    	window.addOutputLine("Created directory " + tileDir.getAbsolutePath());
		}
		
		File tileSubDir = new File(tileDir.getPath() + System.getProperty("file.separator") + tilemap);
		if(!tileSubDir.exists())
		{
			boolean result = false;
			try
		    {
		        tileSubDir.mkdir();
		        result = true;
		    } 
		    catch(SecurityException se)
		    {
		    	window.addOutputLine("Unable to create directory " + tileSubDir.getAbsolutePath());
		    	return poly;
		    }        
		    if(result) 
		    	window.addOutputLine("Created directory " + tileSubDir.getAbsolutePath());
		}

		// cnt restarts at zero, and minLat is cleared so that the first cell line of this load sets
		// the limits rather than widening those of an earlier load.
		cnt = 0;
		minLat = Double.NaN;
		// Get polygons
		poly = getPolygons(ival, jmin, tilemap, tileSubDir, grid, poly, window);

		// The map limits are fixed after only the central tile, so the quadrant test below
		// measures the position against that one tile.
		double xf = 0.0;
		st.mapLimits = new PolyPoint(window.dateLine, this.precision);
		st.mapLimits.addPoint(minLat-xf, minLon-xf);
		st.mapLimits.addPoint(minLat-xf, maxLon+xf);
		st.mapLimits.addPoint(maxLat+xf, maxLon+xf);
		st.mapLimits.addPoint(maxLat+xf, minLon-xf);

		// Distances to each edge of the central tile pick the nearest corner; neighbours are then
		// fetched toward that corner.
		double di1 = lonDL-minLon;
		double di2 = maxLon-lonDL;
		double dj1 = lat-minLat;
		double dj2 = maxLat-lat;
		
		// Select neighbouring tiles to load based on the quadrant of the tile the position is in
		if (di1 <= di2 & dj1 <= dj2)
		{
			System.out.println("QUAD 1");
			
			ival = imin-1; 
			if (ival >= 360/factor & window.dateLine)
				ival = ival - 360/factor;
			poly = getPolygons(ival, jmin, tilemap, tileSubDir, grid, poly, window);

			poly = getPolygons(ival, jmin-1, tilemap, tileSubDir, grid, poly, window);

			ival = imin;
			if (ival >= 360/factor & window.dateLine)
				ival = ival - 360/factor;
			poly = getPolygons(ival, jmin-1, tilemap, tileSubDir, grid, poly, window);
		}

		if (di1 <= di2 & dj1 > dj2)
		{
			System.out.println("QUAD 2");
		
			ival = imin-1; 
			if (ival >= 360/factor & window.dateLine)
				ival = ival - 360/factor;
			poly = getPolygons(ival, jmin, tilemap, tileSubDir, grid, poly, window);

			poly = getPolygons(ival, jmin+1, tilemap, tileSubDir, grid, poly, window);
		
			ival = imin;
			if (ival >= 360/factor & window.dateLine)
				ival = ival - 360/factor;
			poly = getPolygons(ival, jmin+1, tilemap, tileSubDir, grid, poly, window);
		}

		if (di1 > di2 & dj1 > dj2)
		{
			System.out.println("QUAD 3");
			
			ival = imin; 
			if (ival >= 360/factor & window.dateLine)
				ival = ival - 360/factor;
			poly = getPolygons(ival, jmin+1, tilemap, tileSubDir, grid, poly, window);
		
			ival = imin+1;
			if (ival >= 360/factor & window.dateLine)
				ival = ival - 360/factor;
			poly = getPolygons(ival, jmin+1, tilemap, tileSubDir, grid, poly, window);
			poly = getPolygons(ival, jmin, tilemap, tileSubDir, grid, poly, window);
		}

		if (di1 > di2 & dj1 <= dj2)
		{
			System.out.println("QUAD 4");
			
			ival = imin+1; 
			if (ival >= 360/factor & window.dateLine)
				ival = ival - 360/factor;
			poly = getPolygons(ival, jmin, tilemap, tileSubDir, grid, poly, window);
		
			poly = getPolygons(ival, jmin-1, tilemap, tileSubDir, grid, poly, window);

			ival = imin;
			if (ival >= 360/factor & window.dateLine)
				ival = ival - 360/factor;
			poly = getPolygons(ival, jmin-1, tilemap, tileSubDir, grid, poly, window);
		}
		
		// The cell limits cover every loaded tile, because the loop kept widening the bounds.
		st.cellLimits = new PolyPoint(window.dateLine, this.precision);
		st.cellLimits.addPoint(minLat-xf,minLon-xf);
		st.cellLimits.addPoint(minLat-xf,maxLon+xf);
		st.cellLimits.addPoint(maxLat+xf,maxLon+xf);
		st.cellLimits.addPoint(maxLat+xf,minLon-xf);
		
		window.addOutputLine("Loaded " + poly.size() + " polygons");
		return poly;
	}
	/**
	 * Makes sure tile ic_j exists on disk and appends its polygons to poly, adding every edge to
	 * grid under the running polygon id cnt. A failed download is only printed; the read that
	 * follows then reports the missing file and returns poly unchanged.
	 */
	private ArrayList<MapPolygon> getPolygons(int ic, int j, String tilemap, File tileSubDir, PolyGrid grid, ArrayList<MapPolygon> poly, Gui window)
	{	
		// TODO - check list size against expected??
	
	    // Buffer size for uncompressing a file
	    final int buffersize = 1024; 
	    
	    FileOutputStream out = null;
	    
	    // Try to uncompress tile into the library for future use
	    try {
	        // Temp file for writing to
			File tempFile = new File("temp.z");

			// Filename of compressed .z file on the server
			String filenameZ = ic+"_"+j+".xml.z";
			
			// Filename that file will be uncompressed to
			String filename = tileSubDir.getAbsolutePath() + System.getProperty("file.separator") + ic+"_"+j+".xml";
			
			// File object for the uncompressed tile
	        File tileFile = new File(filename);
	        
			// A tile already present is never fetched again; one left part written by a failed
			// download is removed below, so it is fetched on the next load.
			if (!tileFile.exists())
			{
				// Create the tile if it doesn't exist
				
		        // Open the .z tile on the server
				URLConnection url;					
	            url = new URL(AutoPilot.solURL + "/site_media/maps/tiles/" + tilemap + "/" + filenameZ + "?").openConnection();
	            
				ReadableByteChannel rbc;
				rbc = Channels.newChannel(url.getInputStream());	

				// Get compressed tile into the temp.z file
				FileOutputStream fos;
				fos = new FileOutputStream(tempFile);
				// transferFrom copies up to Long.MAX_VALUE bytes, which covers the whole response.
				fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
				rbc.close();
				fos.flush();
				fos.close();
				
	            // Input stream for the compressed input file
				FileInputStream fin;
				fin = new FileInputStream("temp.z");

	            // Buffered stream passed to the compressor stream factory
	            BufferedInputStream in;
				in = new BufferedInputStream(fin);
				
				// Output stream for the uncompressed output file		            
				out = new FileOutputStream(filename);

				// Read and unpack
	            CompressorInputStream input;
				// The factory detects the compression format from the header, which is why the
				// stream is buffered and can be reset.
				input = new CompressorStreamFactory()
						.createCompressorInputStream(in);
									
				byte[] buffer = new byte[buffersize];
		        int n = 0;
				window.addOutputLine("Writing tile " + filename);

		        while (-1 != (n = input.read(buffer)))
		        {
		        	out.write(buffer, 0, n);
		        }
				out.close();
		        input.close();
			}
			tempFile.delete();	     

		} 
		catch (CompressorException | IOException e) 
		{
			e.printStackTrace();
			if (out != null)
			{
				try { out.close(); } catch (IOException e1) { }
				new File(tileSubDir, ic+"_"+j+".xml").delete();
			}
		}
														
		double lon1=0.0, lon2=0.0, lat1=0.0, lat2=0.0;

		// TODO - use the polygon limits and only add if we are over a polygon vertex. 
		// care to be taken on the date lin boundary
		PolyPoint pg = new PolyPoint(window.dateLine, this.precision);
		MapPolygon mp = new MapPolygon(pg,this.precision);
        
		// Path to the uncompressed sub-tile
        Path path = Paths.get(tileSubDir.getAbsolutePath(), ic+"_"+j+".xml");
        window.addOutputLine("Loading tile " + path.toString());

		Charset charset = Charset.forName("UTF-8");
		int polycnt = 0;
		double latold = 0.0, lonold = 0.0;
		double polyMinLat = 0.0, polyMinLon = 0.0, polyMaxLat = 0.0, polyMaxLon = 0.0;

		// Open file and start at the begining
		try (BufferedReader reader = Files.newBufferedReader(path, charset)) {
		    String line = null;
		    // Process line by line
		    while ((line = reader.readLine()) != null) 
		    {
		    	// Parsing depends on one tag per line, split on whitespace. Attribute values are
		    	// cut by fixed offsets, which strip the attribute name and quotes, so a change in
		    	// tile layout breaks the parsing.
		    	String lineVars[] = line.split("\\s");
		    	
		    	// Tag that describes what the line contains
		    	switch (lineVars[0])
		    	{
		    		case "<data><cell":
		    			
		    			// Update min lat etc that is used to flag if a new tile needs to be loaded
		    			// use latlon of box top left (min) and bottom right (max)
		    			lon1 = Double.parseDouble( lineVars[1].substring(8, lineVars[1].length()-1));
		    			if (lon1 < 0 & window.dateLine)
		    				lon1 += 360.0;
		    			lon2 = Double.parseDouble( lineVars[2].substring(8, lineVars[2].length()-1));
		    			if (lon2 < 0 & window.dateLine)
		    				lon2 += 360.0;
		    			lat1 = Double.parseDouble( lineVars[3].substring(8, lineVars[3].length()-1));
		    			lat2 = Double.parseDouble( lineVars[4].substring(8, lineVars[4].length()-2));
		    			// The first cell of the whole load sets the bounds and later cells only
		    			// widen them.
		    			if (Double.isNaN(minLat))
		    			{
		    				minLat = lat1;
		    				maxLat = lat2;
		    				minLon = lon1;
		    				maxLon = lon2;
		    			}
		    			else
		    			{
		    				minLat = Math.min(minLat, lat1);
		    				minLon = Math.min(minLon, lon1);
		    				maxLat = Math.max(maxLat, lat2);
		    				maxLon = Math.max(maxLon, lon2);
		    			}
			            break;
			            
		    		case "<poly":
		    			// Create new polygon - add variables that are needed
		    			pg = new PolyPoint(window.dateLine, this.precision);
		    			polycnt = 0;
		    			break;
		    			
		    		case "</poly>":
		    			// The ids equal the positions in poly, because cnt grows once per appended
		    			// polygon. PolygonManager relies on this to look polygons up by id.
		    			pg.setID(cnt);
		    			
		    			// Polygon limits (no padding applied)
		    			double xf = 0.0;
						mp = new MapPolygon(pg, this.precision);
						mp.polyLimits = new PolyPoint(window.dateLine, this.precision);
						mp.polyLimits.addPoint(polyMinLat - xf, polyMinLon - xf);
						mp.polyLimits.addPoint(polyMinLat - xf, polyMaxLon + xf);
						mp.polyLimits.addPoint(polyMaxLat + xf, polyMaxLon + xf);
						mp.polyLimits.addPoint(polyMaxLat + xf, polyMinLon - xf);

						// Add the polygon
						poly.add(mp);
						cnt++;
		    			break;
		    			
		    		case "<point":
		    			
				    	// Add a point into the polygon object
				    	double lon = Double.parseDouble( lineVars[1].substring(5, lineVars[1].length()-1));
				    	if (lon < 0 & window.dateLine)
				    		lon += 360.0;
				    	// The trailing three characters strip the quote and the tag close on point
				    	// lines.
				    	double lat = Double.parseDouble( lineVars[2].substring(5, lineVars[2].length()-3));

				    	// Polygon limits to check.
				    	if (polycnt == 0)
				    	{
				    		polyMinLat = lat;
				    		polyMaxLat = lat;					    		
				    		polyMinLon = lon;
				    		polyMaxLon = lon;
				    	}
				    	else
				    	{
				    		polyMinLat = Math.min(polyMinLat, lat);
				    		polyMinLon = Math.min(polyMinLon, lon);
				    		polyMaxLat = Math.max(polyMaxLat, lat);
				    		polyMaxLon = Math.max(polyMaxLon, lon);
				    	}
				    	
				    	// Add to the polygon
				    	// TODO does this need to be done like this?? - maybe add straight to coordinate list
						pg.addPoint(lat,lon);

						// Add to the goereference grid
						if (polycnt > 0)
							grid.addPolyPoint(latold, lonold, lat, lon, cnt);
						latold = lat;
						lonold = lon;
												
						polycnt++;
						break;

		    		default:
		    			// Do nothing!
		    			break;
		    	}
		    }
			    
		} catch (IOException e) {
		    System.err.println(e);
		}
	
		return poly;
	
	}
	

}
