/*
 * Builds a zoomable sailing race map on an AWT canvas. The constructor derives a padded view box
 * from the boat position or the first waypoint plus every race waypoint, clipped to the race
 * limits. It then downloads any missing compressed coastline tiles for that box from the SOL
 * server, decompresses them to disk, and parses their polygons into projected integer coordinates
 * centred on the box. paint fits the box to the window on its first call, then reuses the
 * transform held by ZoomAndPanListener. It draws land, the start or boat marker, the course, the
 * course waypoints, the plot points and the race limits, and copies a clicked position to the
 * clipboard. When the race's maxlon exceeds 180, negative longitudes are shifted by 360, and the
 * shared waypoint objects are changed in place.
 */
package graphics;

import autoPilot.AutoPilot;
import autoPilot.Gui;
import autoPilot.Initialise;
import autoPilot.SOLConnection;
import autoPilot.currentBoatInfo;
import autoPilot.waypoints;

import java.awt.BasicStroke;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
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

public class ZoomAndPanCanvas extends Canvas
{
	/**
	 * True until the first paint, which computes the fit-to-window scale and hands the resulting
	 * transform to the listener; every later paint reads the transform back from the listener.
	 */
	private boolean init = true;

	private ArrayList<waypoints> wplist;
	private ArrayList<waypoints> courseWPlist;
	private ArrayList<waypoints> plotWPList;
	private ZoomAndPanListener zoomAndPanListener;
	/**
	 * Padded and clipped view box in degrees; when dateLine is set, longitudes here can exceed
	 * 180.
	 */
	public double minlon;// Scaling info for boundaries
	public double minlat;
	public double maxlon;
	public double maxlat;
	/**
	 * Drawing coordinates are (projected point minus centre) times this factor, truncated to int,
	 * so polygon vertices keep two decimal places of projected precision; screen scales and mouse
	 * conversions divide by it again.
	 */
	public double coordScaleFactor=100d;
	public double xScale;
	public double yScale;
	public double scale;
	public double tickLength;
	public double boatLon;
	public double boatLat;
	public double earthRadius=6371000;

	public double[] coords=new double[2];
	public double minX;
	public double minY;
	public double maxX;
	public double MaxY;
	public double boatX;
	public double boatY;
	public double DX;
	public double DY;
	/**
	 * Integer centre of the projected view box; every drawn point has it subtracted, and mouse
	 * conversions add it back.
	 */
	private int XC;
	private int YC;
	public ArrayList<Polygon> poly;
	public ArrayList<Integer>polyFillIndex;
	public Polygon pg;
	private Document raceInfo;
	public currentBoatInfo bd;
	public String boatName;
	private double maxY;
	/**
	 * Used for every forward and inverse projection, so drawing and click conversion stay
	 * consistent.
	 */
	private	int zoom=15;
	private MapsProjection gmap;
	private boolean useBoatForWPCheck;
	/**
	 * Set when the race's maxlon is above 180; from then on any negative longitude is shifted by
	 * +360 before projecting.
	 */
	private boolean dateLine=false;
	private double startScale;
	private double finish_line;
	private Initialise init2;
	/**
	 * Unpadded race limits read from the race info; they clip the view box and are drawn as the
	 * magenta rectangle.
	 */
	double race_minlon;
	double race_maxlon;
	double race_minlat;
	double race_maxlat;


	public ZoomAndPanCanvas(Initialise init2, ArrayList<waypoints> wplist, ArrayList<waypoints> plotWPList, Document raceInfo, currentBoatInfo bd, Gui window)
	{
		this.wplist=wplist;//arraylist of waypoints in race
		this.plotWPList=plotWPList;

		this.raceInfo=raceInfo;
		this.init2=init2;
		this.bd=bd;
		// The boat position seeds the box only when the checkbox is selected and the server time
		// is running; otherwise the first waypoint does, so wplist must not be empty.
		useBoatForWPCheck=window.useBoatForWPCheck.isSelected();
		if (bd.serverTimeRunning==false) useBoatForWPCheck=false;

		race_minlon=Double.parseDouble(SOLConnection.getElements(raceInfo, "minlon")); 
		race_maxlon=Double.parseDouble(SOLConnection.getElements(raceInfo, "maxlon")); 
		if (race_maxlon>180) dateLine=true;

		race_minlat=Double.parseDouble(SOLConnection.getElements(raceInfo, "minlat"));
		race_maxlat=Double.parseDouble(SOLConnection.getElements(raceInfo, "maxlat"));

		if (useBoatForWPCheck) {
			if ((bd.lon<0) & dateLine) bd.lon=bd.lon+360d; //Race crosses the dateline so use longitudes beyond 180
			minlon=maxlon=bd.lon;
			minlat=maxlat=bd.lat;
		} else {
			waypoints wp=wplist.get(0);
			if ((wp.lon<0) & dateLine) wp.lon+=360d;
			minlon=maxlon=wp.lon;
			minlat=maxlat=wp.lat;
		}
		for (int i=0; i<wplist.size();i++) {
			waypoints wp=wplist.get(i);
			if ((wp.lon<0) & dateLine) wp.lon+=360d;
			minlon=Math.min(minlon, wp.lon);
			minlat=Math.min(minlat, wp.lat);
			maxlon=Math.max(maxlon, wp.lon);
			maxlat=Math.max(maxlat, wp.lat);
		} 
		// Clipping to the race limits, e.g. waypoints spanning lon 5..30 in a race limited to
		// 8..25 give a box of 8..25.
		minlon=Math.max(race_minlon, minlon);
		minlat=Math.max(race_minlat, minlat);
		maxlon=Math.min(race_maxlon, maxlon);
		maxlat=Math.min(race_maxlat, maxlat);

		// Pads by 5% of each span, with spans of at least 0.07 degrees: lon 10..10.02 gives dlon
		// 0.07 and a box of 9.9965..10.0235.
		double dlon=Math.max(0.07,(maxlon-minlon));
		double dlat=Math.max(0.07,(maxlat-minlat));
		minlon=minlon-(0.05*dlon);
		minlat=minlat-(0.05*dlat);
		maxlon=maxlon+(0.05*dlon);
		maxlat=maxlat+(0.05*dlat);


		//Get a list of files for minlon maxlon and minlat maxlat
		String tilemap=SOLConnection.getElements(raceInfo, "tilemap"); 
		
		//Read in the xml map data file and load the polygons into the poly array
		int imin=0;
		int jmin=0;
		int imax=0;
		int jmax=0;
		int factor=1;

		// matches needs the whole string to equal "i"; that tile map uses two-degree tiles, so
		// indices are halved.
		if (tilemap.matches("i")) {
			factor = 2;
		}

		// A cast truncates toward zero, so negative bounds step one further down (-3.2 gives -4)
		// and positive upper bounds step up (12.3 gives 13), widening the box to whole degrees.
		if (minlon<0) {
			imin=(int)minlon-1;
		} else {
			imin=(int)minlon;
		}

		if (minlat<0) {
			jmin=(int)minlat-1;
		} else {
			jmin=(int)minlat;
		}

		if (maxlon<0) {
			imax=(int)maxlon;
		} else {
			imax=(int)maxlon+1;
		}

		if (maxlat<0) {
			jmax=(int)maxlat;
		} else {
			jmax=(int)maxlat+1;
		}

		// Shifts degrees to non-negative tile indices and widens by one tile on each side: with
		// factor 1, minlon 9.9965 gives imin 9+180-1=188 and maxlon 10.0235 gives imax
		// 11+180+1=192, so columns 188 to 191 are loaded.
		imin=imin/factor+(180/factor)-1;
		imax=imax/factor+(180/factor)+1;
		jmin=jmin/factor+(90/factor)-1;
		jmax=jmax/factor+(90/factor)+1;
		
		//Check if tile directory exist, if not create it
		window.addOutputLine("Loading tiles "+imin+"_"+jmin+" to "+imax+"_"+jmax);
		//First check that there is a main directory for the tile files in the current directory
		boolean result = false;
		// Tiles live in "tiles" under the working directory, or under init2.tileLibrary when that
		// is non-empty.
		File tileDir = new File("tiles");
		if (!init2.tileLibrary.matches("")) {
			tileDir = new File(init2.tileLibrary+System.getProperty("file.separator")+"tiles");
			
		}
		
		// A SecurityException here returns from the constructor before the projection, polygons
		// and listeners are set up.
		if(!tileDir.exists()) {
			try{
				tileDir.mkdir();
				result = true;
			} catch(SecurityException se){
				window.addOutputLine("Unable to create directory "+tileDir.getAbsolutePath());
				return;
			}        
			if(result) {    
				window.addOutputLine("Created directory "+tileDir.getAbsolutePath());
			}
		}
		// One subdirectory per tile map name keeps tiles of different resolutions apart.
		File tileSubDir = new File(tileDir.getPath()+System.getProperty("file.separator")+tilemap);
		if(!tileSubDir.exists()) {
			try{
				tileSubDir.mkdir();
				result = true;
			} catch(SecurityException se){
				window.addOutputLine("Unable to create directory "+tileSubDir.getAbsolutePath());
				return;
			}        
			if(result) {    
				window.addOutputLine("Created directory "+tileSubDir.getAbsolutePath());
			}
		}
		
		int buffersize=1024;
		FileOutputStream out = null;
			// A single temp.z in the working directory holds each download in turn and is deleted
			// after the loop.
			File tempFile=new File("temp.z");
			for (int i=imin; i<imax; i++) 
				for (int j=jmin; j<jmax; j++) 
				{
					int ic=i;
					// Across the dateline, indices past the last column wrap: with factor 1, i=362
					// is fetched as tile 2.
					if ((i>=360/factor) & dateLine) ic=i-360/factor;
					String filenameZ=ic+"_"+j+".xml.z";
					String filename=tileSubDir.getAbsolutePath()+System.getProperty("file.separator")+ic+"_"+j+".xml";
					File tileFile = new File(filename);
					// Tiles already on disk are reused, so only missing tiles are downloaded. A
					// tile that fails partway through is removed, and the other tiles are still
					// fetched.
					if(!tileFile.exists()) try {
					URLConnection url=new URL(AutoPilot.solURL+"/site_media/maps/tiles/"+tilemap+"/"+filenameZ+"?").openConnection();	
					ReadableByteChannel rbc = Channels.newChannel(url.getInputStream());
					FileOutputStream fos = new FileOutputStream(tempFile);
					// Passing Long.MAX_VALUE makes the copy run until the stream ends.
					fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
					rbc.close();
					fos.flush();
					fos.close();
					FileInputStream fin = new FileInputStream("temp.z");
					BufferedInputStream in = new BufferedInputStream(fin);
					out = new FileOutputStream(filename);
					// The factory detects the compression format from the stream's leading bytes,
					// which needs the mark support the BufferedInputStream provides.
					CompressorInputStream input = new CompressorStreamFactory().createCompressorInputStream(in);
					byte[] buffer = new byte[buffersize];
					int n = 0;
					window.addOutputLine("Writing tile "+filename);
					while (-1 != (n = input.read(buffer))) {
						out.write(buffer, 0, n);        
					}
					out.close();
					input.close();
					} catch (CompressorException | IOException e) {
						e.printStackTrace();
						try { if (out != null) out.close(); } catch (IOException e1) { }
						tileFile.delete();
					}
					}
			tempFile.delete();
				
		// The projection is sized from the fixed preferred width (900), not the actual canvas
		// size.
		Dimension d = getPreferredSize();
		gmap = new MapsProjection(d.width);
		// Clipping to a negative race_minlon or padding can leave a bound below zero even after
		// the waypoints were shifted, so the bounds are shifted again here.
		if ((minlon<0) & dateLine) minlon=minlon+360d;
		if ((maxlon<0) & dateLine) maxlon=maxlon+360d;
		//Set up the coordinates for conversion to screen coords
		MapsProjection.PointF p1 = gmap.fromLatLngToPoint(minlat, minlon, zoom);
		minX=p1.x;
		minY=p1.y;
		p1 = gmap.fromLatLngToPoint(maxlat, maxlon, zoom);
		maxX=p1.x;
		maxY=p1.y;
		DX=maxX-minX;
		DY=maxY-minY;
		XC=(int)(DX/2+minX);
		YC=(int)(DY/2+minY);
		//Load up the polygons into the poly array list
		poly=new ArrayList<Polygon>();
		polyFillIndex=new ArrayList<Integer>();
		// The level from a <poly line is held until its </poly> line stores it beside the finished
		// polygon.
		int level=1;
		for (int i=imin; i<imax; i++)
			for (int j=jmin; j<jmax; j++) 
			{
				int ic=i;
				if ((i>=360/factor) & dateLine) ic=i-360/factor;
				Path path = Paths.get(tileSubDir.getAbsolutePath(), ic+"_"+j+".xml");
				Charset charset = Charset.forName("UTF-8");
				try (BufferedReader reader = Files.newBufferedReader(path, charset)) {
					String line = null;
					while ((line = reader.readLine()) != null) 
					{
						// Lines must start with the tag itself; leading whitespace makes the first
						// token empty, and the line is ignored.
						String[] lineVars=line.split("\\s");
						switch (lineVars[0]) {
						case "<poly": pg=new Polygon();
						// Takes the single character at index 7 of the second token, e.g.
						// level="1" yields 1.
						level=Integer.parseInt(lineVars[1].substring(7, 8));
						break;
						case "<point":
							// Strips a five-character prefix and the closing quote, e.g.
							// lon="12.5" yields 12.5; the lat value also drops the trailing "/>.
							double lon=Double.parseDouble(lineVars[1].substring(5, lineVars[1].length()-1));
							if ((lon<0) & dateLine) lon=lon+360d;
							double lat=Double.parseDouble(lineVars[2].substring(5, lineVars[2].length()-3));
							p1 = gmap.fromLatLngToPoint(lat, lon, zoom);
							pg.addPoint((int)((p1.x-XC)*coordScaleFactor),(int)((p1.y-(YC))*coordScaleFactor));
							break;
						case "</poly>":poly.add(pg);
						polyFillIndex.add(level);
						break;
						}	 
					}
				} catch (IOException e) {
					System.err.println(e);
				}
			}

		window.addOutputLine("Loaded "+poly.size() + " polygons");
		//Load up the corse waypoints and place them in the CourseWPList ArrayList
		courseWPlist=new ArrayList<waypoints>();
		waypoints wpt=new waypoints();
		// Course waypoints are limited to the padded view box.
		courseWPlist=wpt.getCourseWaypoints(init2, raceInfo, false, minlat, maxlat, minlon, maxlon, true, window);
		// The listener keeps this canvas and is registered for clicks, drags and the wheel only
		// after all drawing data is ready.
		zoomAndPanListener = new ZoomAndPanListener(this);
		addMouseListener(zoomAndPanListener);
		addMouseMotionListener(zoomAndPanListener);
		addMouseWheelListener(zoomAndPanListener);

	}
	
	/**
	 * It declares a return type, so it is an ordinary method, not a constructor; calling it
	 * replaces the listener reference and registers the new listener beside the one the
	 * constructor added.
	 */
	public void ZoomAndPanCanvas(int minZoomLevel, int maxZoomLevel, double zoomMultiplicationFactor)
	{
		zoomAndPanListener = new ZoomAndPanListener(this, minZoomLevel, maxZoomLevel, zoomMultiplicationFactor);
		addMouseListener(zoomAndPanListener); 
		addMouseMotionListener(zoomAndPanListener);
		addMouseWheelListener(zoomAndPanListener);
	}

	public void mouseCoords() {
		//Put the click position into the clipboard as CP geographic coordinates
		System.out.println("XC : "+XC+	" YC : "+YC);
		System.out.println("Mouse X "+zoomAndPanListener.clickPoint.getX()+" Mouse Y"+zoomAndPanListener.clickPoint.getY());
		Point pm = zoomAndPanListener.clickPoint;
		// Divides the click pixel by the current scale and coordScaleFactor and adds the centre;
		// unlike paint, it applies no inverse of the transform's translation.
		double Xm=pm.getX()/xScale/coordScaleFactor;
		double Ym=pm.getY()/yScale/coordScaleFactor;
		System.out.println("Mouse X2 "+String.format("%.3f",Xm)+" Mouse Y2 "+String.format("%.3f",Ym));
		Xm=Xm+XC;
		Ym=Ym+YC;
		System.out.println("Mouse X3 "+String.format("%.3f",Xm)+" Mouse Y3 "+String.format("%.3f",Ym));
		// The forward projection is only used to obtain a PointF instance, whose fields are then
		// overwritten before the inverse projection.
		MapsProjection.PointF mouse=gmap.fromLatLngToPoint(0, 0, zoom);
		mouse.x=Xm;
		mouse.y=Ym;
		MapsProjection.PointF MouseLatLong=gmap.fromPointToLatLng(mouse, zoom);
		String outPutString=",CP,"+String.format("%.6f",MouseLatLong.x)+","+String.format("%.6f",MouseLatLong.y);
		System.out.println(outPutString);
		StringSelection  selection = new StringSelection(outPutString);
		final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		clipboard.getContents(selection);
		// The selection is also passed as its own clipboard owner.
		clipboard.setContents(selection, selection);
	}


	@Override
	public Dimension getPreferredSize()
	{
		// Also fixes the projection width used in the constructor.
		return new Dimension(900, 700);
	}

	@Override
	public void paint(Graphics canvasGraphics)
	{
		Graphics2D g = (Graphics2D) canvasGraphics;
		waypoints wp=new waypoints();
		int x=0;
		int y=0;

		// Worked fit: a 900x700 window with DX 450 and DY 700 gives xs 0.5 and ys 1.0, so s=1.0
		// and tickLength=7. The scale becomes 1/1/100=0.01, so the box height exactly fills the
		// window.
		if(init)//When page first opened set fit all boundaries on screen
		{
			init=false;
			Dimension d = getSize();
			int xc = (d.width)/2;
			int yc = (d.height)/2;
			g.translate(xc,yc); // 0,0 at the center and postive down and right
			double dx=Math.abs(DX);//Get range of bounding box for scaling
			double dy=Math.abs(DY);
			double xs=dx/(double)d.width;
			double ys=dy/(double)d.height;
			double s=Math.max(xs, ys);//Find the one that limits - This just makes it fit the window exactly
			tickLength=7*s;//Line size stays same regardless of scale
			s=(1/s)/coordScaleFactor;//coordScaleFactor just scales the waypoints to sensible numbers for readability
			scale = s;
			yScale = s;
			xScale = s;
			startScale=s; //The scale when we start zooming so knows the inital setup of the coordinates
			g.scale(xScale, yScale);
			// The listener owns the transform from here on, and zooming and panning change that
			// copy.
			zoomAndPanListener.setCoordTransform(g.getTransform());
		} else {
			g.setTransform(zoomAndPanListener.getCoordTransform());
		}
		Font font = g.getFont();
		//Set up affine transform for untransformed coords used in the font scaling
		AffineTransform affineTransform = new AffineTransform();
		AffineTransform at = new AffineTransform();
		at = g.getTransform();
		xScale = at.getScaleX();
		yScale = at.getScaleY();
		scale=yScale;
		final double scaleX = 1/xScale;
		final double scaleY = 1/yScale;
		affineTransform.scale(scaleX, scaleY);

		if (zoomAndPanListener.mouseClicked) { //If mouse clicked copy coords to clipboard at mouse location
			//Saved in clipboard as CP,coordinates displayed as decimal %.6f, without the CP prefix on right click
			Point pm = zoomAndPanListener.clickPoint;
			Point outpm=new Point(0,0);
			try {
				// Maps the window click back into drawing coordinates; dividing by
				// coordScaleFactor and adding the centre then gives projected coordinates for the
				// inverse projection.
				at.inverseTransform(pm, outpm);
			} catch (NoninvertibleTransformException e) {
				e.printStackTrace();
			}
						
			double Xm=outpm.getX()/coordScaleFactor;
			double Ym=outpm.getY()/coordScaleFactor;
			Xm=Xm+XC;
			Ym=Ym+YC;
			MapsProjection.PointF mouse=gmap.fromLatLngToPoint(0, 0, zoom);
			mouse.x=Xm;
			mouse.y=Ym;
			MapsProjection.PointF MouseLatLong=gmap.fromPointToLatLng(mouse, zoom);
			String outPutString;
			String control=",CP,";
			if  (zoomAndPanListener.rightMouseClicked) control="";
			outPutString=control+String.format("%.6f",MouseLatLong.x)+","+String.format("%.6f",MouseLatLong.y);
			StringSelection  selection = new StringSelection(outPutString);
			final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			clipboard.getContents(selection);
			clipboard.setContents(selection, selection);
		}
		// A width of 1/scale keeps outlines one pixel wide at any zoom.
		g.setStroke(new BasicStroke((float)(1/scale)));

		g.setFont(font.deriveFont(affineTransform));

		//Paint polygons
		Color dark_orange=new Color(255,222,173);
		Color purple=new Color(153,0,255);
		for(int i=0;i<poly.size();i++)
		{
			Polygon pg = new Polygon();
			pg=poly.get(i);
			int level=polyFillIndex.get(i);
			// Levels 1 and 3 are filled as land; any other level is filled white, and all outlines
			// are black.
			if ((level==1|level==3)) {//Land
				g.setColor(dark_orange);
			} else {
				g.setColor(Color.WHITE);
			}
			g.fillPolygon(pg);
			g.setColor(Color.black);
			g.drawPolygon(pg);
		}


		
		// Keeps markers about 7 pixels at any zoom: with s=1, tickLength 7 times 100 gives 700
		// drawing units, which times scale 0.01 is 7 pixels, and zooming in raises scale and
		// shrinks tick to match.
		int tick = Math.max(1, (int) (tickLength*(startScale/scale)*coordScaleFactor));
		
		//Paint start point and name or paint boat and boat name
		int x0=0;
		int y0=0;
		Point p2;
		int wpStart=0;
		MapsProjection.PointF p1;
		// With the boat shown, wpStart stays 0 and the course starts from the boat; otherwise the
		// first waypoint is the start, and the course loop begins at index 1 from that point.
		if (useBoatForWPCheck) {
			g.setColor(Color.BLUE);
			if ((bd.lon<0) & dateLine) bd.lon=bd.lon+360d; //Race crosses the dateline so use longitudes beyond 180
			MapsProjection.PointF p11 = gmap.fromLatLngToPoint(bd.lat, bd.lon, zoom);
			x0=(int)((p11.x-XC)*coordScaleFactor);
			y0=(int)((p11.y-(YC))*coordScaleFactor);
			if (bd.boatName==null) bd.boatName="";
			p2=new Point(x0,y0);
			g.drawString(bd.boatName, (float) p2.getX() + tick, (float) p2.getY() + 2 * tick);
			g.drawLine((int) p2.getX() - tick, (int) p2.getY(), (int) p2.getX() + tick, (int) p2.getY());
			g.drawLine((int) p2.getX(), (int) p2.getY() - tick, (int) p2.getX(), (int) p2.getY() + tick);
		} else {
			wp=wplist.get(0);

			g.setColor(wpColor(wp.wpType));

			if ((wp.lon<0) & dateLine) wp.lon=wp.lon+360d; //Race crosses the dateline so use longitudes beyond 180
			p1 = gmap.fromLatLngToPoint(wp.lat, wp.lon, zoom);
			x0=(int)((p1.x-XC)*coordScaleFactor);
			y0=(int)((p1.y-(YC))*coordScaleFactor);
			wpStart=1;
			Point p = new Point(x0, y0);
			// A TWA warning turns only the start label red; the cross is drawn black.
			if (wp.twaNotOK) g.setColor(new Color(206,7,2));
			if (wp.name==null) wp.name="";
			g.drawString(wp.name, (float)p.getX()+tick, (float)p.getY()-tick);
			g.setColor(Color.BLACK);
			g.drawLine((int)p.getX()-tick, (int)p.getY(), (int)p.getX()+tick, (int)p.getY());
			g.drawLine((int)p.getX(), (int)p.getY()-tick, (int)p.getX(), (int)p.getY()+tick);
		}

		//Paint course waypoints and names
		g.setColor(Color.BLACK);
		// With no waypoint past wpStart the course loop below draws nothing.
		if (wpStart < wplist.size()) wp=wplist.get(wpStart);

		//Paint Course
		float courseTickLength= (float) (5 * coordScaleFactor);	
		// A segment is drawn only to a waypoint not yet passed, and only then does the anchor
		// x0,y0 move, so passed waypoints are skipped and the line joins the last unpassed point.
		for (int i=wpStart; i<wplist.size();i++)
		{
			wp=wplist.get(i);

			waypoints wp2 = wplist.get(i);
			if (i < (wplist.size() - 1)) {
				wp2 = wplist.get(i + 1);
			}
			short wpType1;
			//Waypoint type 5 takes the colour of the following waypoint
			wpType1 = wp.wpType != 5 ? wp.wpType : wp2.wpType;
			g.setColor(wpColor(wpType1));
			if ((wp.lon<0) & dateLine) wp.lon=wp.lon+360d; //Race crosses the dateline so use longitudes beyond 180
			p1 = gmap.fromLatLngToPoint(wp.lat, wp.lon, zoom);
			x=(int)((p1.x-XC)*coordScaleFactor);
			y=(int)((p1.y-(YC))*coordScaleFactor);
			Point p = new Point(x, y);
			Point p0 = new Point(x0, y0);
			if (wp.passed==false) {
				g.drawLine((int)p0.getX(), (int)p0.getY(), (int)p.getX(), (int)p.getY());
				x0=x;
				y0=y;

			}
			if (wp.twaNotOK|wp.wpType==5) {
				if (wp.twaNotOK) {
					g.setColor(purple);
				} else {
					g.setColor(wpColor(wpType1));
				}
				// deriveFont builds on the current font, so the chosen style carries over until
				// the next waypoint resets it.
				g.setFont(g.getFont().deriveFont(Font.BOLD));
			} else {
				g.setColor(wpColor(wpType1));
				g.setFont(g.getFont().deriveFont(Font.PLAIN));
			}
			if (wp.name==null) wp.name="";
			g.drawString(wp.name, (float)p.getX()+tick, (float)p.getY()-tick);
			// Type 5 waypoints get a cross of fixed drawing size (500 units) that grows with zoom;
			// other waypoints get a dark red cross of tick size that stays constant on screen.
			if (wp.wpType!=5){
				g.setColor(wpColor((short) 5));
				g.drawLine((int)p.getX()-tick, (int)p.getY(), (int)p.getX()+tick, (int)p.getY());
				g.drawLine((int)p.getX(), (int)p.getY()-tick, (int)p.getX(), (int)p.getY()+tick);
			} else {
				g.setColor(wpColor(wpType1));
				g.drawLine((int)p.getX()-(int)courseTickLength, (int)p.getY(), (int)p.getX()+(int)courseTickLength, (int)p.getY());
				g.drawLine((int)p.getX(), (int)p.getY()-(int)courseTickLength, (int)p.getX(), (int)p.getY()+(int)courseTickLength);
			}
		}//for loop to do course

		// Course waypoints are labelled below right and marked with the fixed-size cross.
		for(int i=0;i<courseWPlist.size();i++)
		{	
			wp=courseWPlist.get(i);
			g.setColor(wpColor(wp.wpType));
			if ((wp.lon<0) & dateLine) wp.lon=wp.lon+360d; //Race crosses the dateline so use longitudes beyond 180
			p1 = gmap.fromLatLngToPoint(wp.lat, wp.lon, zoom);
			x=(int)((p1.x-XC)*coordScaleFactor);
			y=(int)((p1.y-(YC))*coordScaleFactor);
			Point p = new Point(x, y);
			if (wp.name==null) wp.name="";
			g.drawString(wp.name, (float)p.getX()+tick, (float)p.getY()+tick);
			g.drawLine((int)p.getX()-(int)courseTickLength, (int)p.getY(), (int)p.getX()+(int)courseTickLength, (int)p.getY());
			g.drawLine((int)p.getX(), (int)p.getY()-(int)courseTickLength, (int)p.getX(), (int)p.getY()+(int)courseTickLength);
		}

		//Paint plotting points
		g.setColor(Color.BLACK);
		for(int i=0;i<plotWPList.size();i++)
		{	
			wp=plotWPList.get(i);
			if ((wp.lon<0) & dateLine) wp.lon=wp.lon+360d; //Race crosses the dateline so use longitudes beyond 180
			p1 = gmap.fromLatLngToPoint(wp.lat, wp.lon, zoom);
			x=(int)((p1.x-XC)*coordScaleFactor);
			y=(int)((p1.y-(YC))*coordScaleFactor);
			Point p = new Point(x, y);
			if (wp.name==null) wp.name="";
			g.drawString(wp.name, (float)p.getX()-tick*2, (float)p.getY()+tick*2);
			// Each plot point is a filled square 200 drawing units wide, labelled below left.
			Polygon poly=new Polygon();
			float box=courseTickLength/5;
			poly.addPoint((int)(p.getX()-box),(int)(p.getY()-box));
			poly.addPoint((int)(p.getX()-box),(int)(p.getY()+box));
			poly.addPoint((int)(p.getX()+box),(int)(p.getY()+box));
			poly.addPoint((int)(p.getX()+box),(int)(p.getY()-box));
			g.fillPolygon(poly);
			g.drawPolygon(poly);			
		}

		// Cleared after drawing, so each click writes to the clipboard once.
		zoomAndPanListener.mouseClicked=false;
		//Draw race map limits
		p1 = gmap.fromLatLngToPoint(race_minlat, race_minlon, zoom);
		x=(int)((p1.x-XC)*coordScaleFactor);
		y=(int)((p1.y-(YC))*coordScaleFactor);
		Point PL0 = new Point(x, y);
		p1 = gmap.fromLatLngToPoint(race_minlat, race_maxlon, zoom);
		x=(int)((p1.x-XC)*coordScaleFactor);
		y=(int)((p1.y-(YC))*coordScaleFactor);
		Point PL1 = new Point(x, y);
		p1 = gmap.fromLatLngToPoint(race_maxlat, race_maxlon, zoom);
		x=(int)((p1.x-XC)*coordScaleFactor);
		y=(int)((p1.y-(YC))*coordScaleFactor);
		Point PL2 = new Point(x, y);
		p1 = gmap.fromLatLngToPoint(race_maxlat, race_minlon, zoom);
		x=(int)((p1.x-XC)*coordScaleFactor);
		y=(int)((p1.y-(YC))*coordScaleFactor);
		Point PL3 = new Point(x, y);
		g.setColor(Color.MAGENTA);
		Polygon poly=new Polygon();
		poly.addPoint((int)PL0.getX(),(int)PL0.getY());
		poly.addPoint((int)PL1.getX(),(int)PL1.getY());
		poly.addPoint((int)PL2.getX(),(int)PL2.getY());
		poly.addPoint((int)PL3.getX(),(int)PL3.getY());
		g.drawPolygon(poly);			
	} 
	
	/**
	 * Maps waypoint types 0 to 5 to colours; any other type is drawn black.
	 */
	private Color wpColor(short wpType) {
	Color c;
	        switch(wpType){
	            case 0: return Color.BLACK;
	            case 1: return Color.RED;
	            case 2: return Color.GREEN;
	            case 3: c= new Color(64,40,168); return c;
	            case 4: return Color.MAGENTA;
	            case 5: return new Color(146,0,0);
	            default: return Color.BLACK;
	        }
	}
}
