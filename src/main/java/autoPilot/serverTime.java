/*
 * Runs on its own thread and polls the live boat state from the server once a second until the
 * position changes, then waits a computed interval before polling again. run first builds the race
 * bounding box, the course waypoints and the boat lists. It then starts the AISData and
 * NMEAConnection threads and loops through a polling phase and a half-second sleeping phase, in
 * which NMEA and AIS sentences are written to the NMEA client. State is shared with other threads
 * through fields of the Gui window, such as timeServerUpdateNeeded, needNewToken and maydayActive,
 * and through the boat object that getBoatInfo refreshes. Mayday handling sends a chat call when
 * the boat has stopped and applies rescue commands parsed from incoming messages.
 */
package autoPilot;

import dk.dma.ais.binary.SixbitException;
import dk.dma.ais.message.AisMessage1;
import dk.dma.ais.message.AisMessage5;
import dk.dma.ais.message.AisPosition;
import dk.dma.ais.sentence.Vdm;

import geometry.MapPolygon;
import geometry.PolyPoint;

import grib.GribFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import nmea.EGM96;
import nmea.NMEAConnection;

import org.gavaghan.geodesy.GlobalCoordinates;
import org.w3c.dom.Document;

import polar.BoatPolar;

/*
 * serverTime
 * 
 * This class receives live data for the boat from the server.
 * 
 * Takes boat.serverTimeStamp from the LiveData request. nmea.NMEAConnection
 * is started to pass data to the NMEA server, which updates instruments in
 * the vessel cockpit.
 * 
 * AISData supplies locations and vectors for other boats, which are sent
 * on as AIS messages.
 * 
 * The server is polled once a second until the position changes or
 * boat.twa==0 etc.; the thread then sleeps for serverJump seconds
 * (between 10.2 and 30.1) less a 3 second hold.
 */

public class serverTime implements Runnable
{
    Initialise init;
    Gui window;
    
    public String boatURL;
    public String start_time;
    /**
     * Holds one name: the boat whose rescue continues. While maydayContinues is true,
     * checkMaydayRescue matches senders against this array instead of the selected boat list.
     */
    String[] maydayBoat = new String[1];
    public currentBoatInfo boat;
    public long raceStartTime;
    public Date raceStart;
    public Thread NMEA;
    public Thread AIS;
    public AISData AISData;
    public GribFactory gf;
    public BoatPolar BP;
    EGM96 egm96;
    public Document raceInfo;
    public NMEAConnection NMEAConnection;
    /**
     * True while the AIS thread started by run is alive. It is checked before that thread is
     * interrupted and before AIS messages are sent.
     */
    private boolean AISRunning;
    
    public double lat;
    public double lon;
    /**
     * Local clock time in milliseconds at the last detected position change. sendNMEAData uses it
     * as the fix time in every sentence.
     */
    public double serverTime;
    /**
     * Seconds to sleep after a change. Both branches of the poll keep it within 10.2 to 30.1
     * seconds. It stays 0.0 until the first change, which makes the sleep loop run no iterations.
     */
    public double serverJump;
    public double sog;
    public double twa;
    public double twd;
    public double start_lat;
    public double start_lon;
    /**
     * Set when a rescue message ends with the extra field "1", so that further commands are
     * accepted only from maydayBoat[0].
     */
    boolean maydayContinues;
    
    public boolean raceStarted;
    /**
     * When true, the sleep after each change is capped at 10.2 seconds.
     */
    boolean quickUpdate=false;
    /**
     * False when the EGM96 data failed to load, in which case the GGA geoid field is sent as 0.0.
     */
    boolean egmLoaded=false;
    /**
     * Counts rescue commands from 1. Continuing rescues are acknowledged only while it is below 4,
     * and it is reset to 1 when a rescue ends.
     */
    int rescueCommands;
    /**
     * Knots per metre per second. The wind speed boat.tws is multiplied by it for fields reported
     * in knots.
     */
    protected double MS_TO_KTS=1.943844;
    protected double M_TO_NM=0.0005399568;
    protected double KTS_TO_MS=1/MS_TO_KTS;
    public ArrayList<waypoints> courseWPlist;
    public waypoints wp;
    /**
     * Encoded sentences for the latest type 5 AIS message. One message can span several sentences,
     * so this is an array.
     */
    private Vdm[] msg5Sentence;
   
    /**
     * Race bounds from the race document. On date-line races, negative longitudes are later
     * shifted into the 0 to 360 range.
     */
    public double race_maxlon;
    public double race_minlon;
    public double race_minlat;
    public double race_maxlat;
    public double last_cog;
    public double last_sog;
    public PolyPoint raceArea;
    public String raceOrigin;
    public String raceExtent;
    public PolyPoint mapLimits;
    public MapPolygon nearestPoly;
    public boolean PolyManager;
    public boolean inPolygonZone=false;
    public GlobalCoordinates p1;
    public GlobalCoordinates p2;
    public GlobalCoordinates pInt;
    public PolyPoint cellLimits;
    public boolean APUpdateRequired=true;
    public boolean APDone;
    public boolean APRunning = false;
    public double APTimeLeft;
    /**
     * Passed unchanged to PolyPoint when the race area is built.
     */
    private double precision;
    public double current_cog;
    public long gribUpdateTime;
    /**
     * Written by getPLMinimum: the first sampled TWA at which the polar speed exceeds
     * PLspeedLimit, or the last sampled value if none does.
     */
    public double minTWA;
    public double PLspeedLimit=5.0;
    public long APAlive;
    public boolean APSetCommand=false;
    public boolean APWxUpdateRequired=false;
    public DCSet DCSet;
    Document boatList;
    public long APFinishTime;
    
    
    /**
     * Only stores its arguments. All fetching and thread start-up happens in run, so nothing
     * reaches the server until the thread is started.
     */
    public serverTime(String boatURL, Initialise init, Document raceInfo, String start_time, 
    		GribFactory gf, BoatPolar BP,double precision, Gui window)
    {
    	this.init = init;
    	this.window = window;
    	this.boatURL = boatURL;
    	this.start_time = start_time;
    	this.raceInfo = raceInfo;
    	this.gf=gf;
    	this.BP=BP;
    	this.precision=precision;
    }
    
    public void run() 
    {
    	window.boatURL=boatURL;
    	// The pattern needs a numeric zone offset after the time. A parse failure is only printed,
    	// so raceStart keeps its previous value.
    	DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
    	try {
			raceStart = df.parse(start_time);
		} catch (ParseException e) 
    	{
 			e.printStackTrace();
		}

    	window.dateLine=false;
    	window.serverTimeSleeping=false;
    	window.lockDCAreaupdate=false;
    	// Maximum number of one-second polls before the sleep phase is entered without a detected
    	// change. It is recomputed as 31 or 15 on every poll.
    	int serverCountLimit=31;
    	
    	race_maxlon=Double.parseDouble(SOLConnection.getElements(raceInfo,"maxlon"));
		race_minlon=Double.parseDouble(SOLConnection.getElements(raceInfo,"minlon"));
		race_minlat=Double.parseDouble(SOLConnection.getElements(raceInfo,"minlat"));
		race_maxlat=Double.parseDouble(SOLConnection.getElements(raceInfo,"maxlat"));
    	
		raceOrigin=String.format("%.4f, ", race_minlat)+ String.format("%.4f", race_minlon);
		raceExtent=String.format("%.4f, ", race_maxlat)+ String.format("%.4f", race_maxlon);
		
		// A maxlon above 180 marks a race crossing the antimeridian. Negative bounds are then
		// shifted by 360 to keep one continuous range; for example, a minlon of -175 becomes 185.
		if (race_maxlon>180) window.dateLine=true;
		if ((race_maxlon<0.0)&(window.dateLine)) race_maxlon+=360.0;
		if ((race_minlon<0.0)&(window.dateLine)) race_minlon+=360;
		
		// Corners are added in order around the rectangle: SW, SE, NE, NW.
		raceArea = new PolyPoint(window.dateLine,precision);
		raceArea.addPoint(race_minlat,race_minlon);
		raceArea.addPoint(race_minlat,race_maxlon);
		raceArea.addPoint(race_maxlat,race_maxlon);    			    				
		raceArea.addPoint(race_maxlat,race_minlon); 
	   	
    	courseWPlist = waypoints.getCourseWaypoints(init,raceInfo,
    			false, 0.0,0.0, 0.0, 0.0, false, window);
    	// The first course waypoint is the start. Its position is later compared with the boat's
    	// to hold back the mayday call and the horn while the boat still sits at the start.
    	wp = courseWPlist.get(0);
	   	start_lat = wp.lat;
	   	start_lon = wp.lon;
	   	raceStartTime = raceStart.getTime();
	   	SOLConnection SOL = new SOLConnection();
    	
	   	window.selectedBoatList = init.maydayBoatList.split(",");
	   	window.selectedAISBoatList = init.AISBoatList.split(",");	   	
	   	
	   	boolean gotBoats=false;
	   	
	   	// Retries until a boat list is obtained. An IOException triggers a token refresh and a new
	   	// try, and an interrupt during the refresh ends run after stopping the AIS thread.
	   	while(!gotBoats)
	   	{
	   		try 
	   		{
	   			boatList = SOL.getBoatList(init, window);
	   			window.selectedBoatList = getMatchingBoatList(boatList,init,window.selectedBoatList, window);
	   			window.selectedAISBoatList = getMatchingBoatList(boatList,init,window.selectedAISBoatList, window);
	   			window.currentBoatList = getCurrentBoatList(boatList,init,window.selectedBoatList, window);
	   			// getCurrentBoatList gives null only for a null document, so a non-null result
	   			// means the list was actually fetched.
	   			if(window.currentBoatList!=null)
	   			{
	   				window.currentAISBoatList = getCurrentBoatList(boatList,init,window.selectedAISBoatList, window);
	   				gotBoats=true;
	   			}
	   		}	
	   		
	   		catch (IOException ex)
	   		{
	   			ex.printStackTrace();
	   			try 
	   			{
					window.needNewToken=true;
					getNewToken(boatURL,init, window);
					window.needNewToken=false;
	   			}
	   			catch (InterruptedException e) 
	   			{
					if (AISRunning)
					{
						AIS.interrupt();	
						AISRunning=false;
					}
					return;
				}
	   		}
	   	}

	   	
	   	Date now = Calendar.getInstance().getTime();
	    long currentTime = now.getTime();
	        
		// raceStarted is set only here, once per run. Later checks compare the clock with
		// raceStartTime directly.
		if(currentTime >= raceStartTime)
		{
			raceStarted=true;
		}
		else
		{
			raceStarted=false;
		}
		
		// Fixed chat time passed to getBoatInfo when no mayday is active. During a mayday, the
		// boat's last server time stamp in seconds is used instead.
		double timeStamp=2147483.647;
		double chatTime = timeStamp;
	    
	    //Initialise the LiveData capture
	    
	   	boat = new currentBoatInfo(init.username);
	    boat.serverTimeRunning=true;
	    // The first fetch seeds lat, lon, sog, twa and twd. The poll loop compares against these
	    // values to detect a position change.
	    boat.getBoatInfo(boatURL,init.token,timeStamp, 7, window);
	    window.gotServerTime=false;
	    lon = boat.lon;
	    lat = boat.lat;
	    sog = boat.sog;
	    twa = boat.twa;
	    twd = boat.twd;
	    
	    // current_cog follows the server only while the autopilot is not running.
	    if(!APRunning & (boat.cog != current_cog))
		{
			last_cog = current_cog;
			current_cog=boat.cog;
		}
	    
	    last_sog = boat.sog;
	    // Passing true prints the computed minimum once at start-up. Later calls after each change
	    // pass false and stay silent.
	    getPLMinimum(true);
	    
	    boolean changed=false;
	    boolean maydayDone=false;
	    boolean finished = false;
		boolean NMEARunning=false;
		window.timeServerRestartNeeded=false;
		window.timeServerUpdateNeeded=false;
	    AISRunning=false;
	    rescueCommands=1;
	    
	    //Start AISData to monitor other boats when the Weather Server is used
	    
	    if (init.useWeatherServer)
	    {
	    	AISData = new AISData(init,raceInfo,gf,BP,courseWPlist,window);
	    	AIS = new Thread(AISData);
	    	AIS.start();
	    	AISRunning=true;
	    }
	    
		try {
			egm96 = new EGM96();
			egmLoaded=true;
		} catch (IOException | URISyntaxException e) {
			window.addOutputLine("Failed to load magnetic data from WW15MGH.DAC");
			egmLoaded=false;
		}
		
		//Start NMEAConnection to pass LiveData to NMEA clients

		NMEAConnection = new NMEAConnection(Integer.parseInt(init.NMEAPort), init,raceInfo,window);
		NMEA = new Thread(NMEAConnection);
		NMEA.start();
		NMEARunning=true;
		
		
		// Each pass is a polling phase that ends with changed set to true, followed by a sleeping
		// phase that sets changed back to false. A restart request is seen only between passes.
		while(!window.timeServerRestartNeeded)
		{
    
	    int serverCount=1;	    	
	    maydayDone=false;
	    
		while(!changed)
		{
			
			//Main loop - every second
			if(!window.maydayActive)
			{
				chatTime=timeStamp;
			}
			else
			{
				chatTime=(boat.serverTimeStamp/1000);
			}

			// Once the boat has finished, no more fetches are made and boat keeps its last data.
			if(!finished)
			{
				// getBoatInfo returns false on failure. Each failure refreshes the token and
				// retries, with no limit on the number of tries.
				while(!boat.getBoatInfo(boatURL,init.token,chatTime,7, window))
				{
					try 
		    		{
						window.needNewToken=true;
						getNewToken(boatURL,init, window);
						window.needNewToken = false;
		    		} 
					catch (InterruptedException e) 
		    		{
		    			if (NMEARunning)
		    			{
		    				NMEA.interrupt();
		    				NMEARunning=false;
		    			}
		    			if (AISRunning)
		    			{
		    				AIS.interrupt();
		    				AISRunning=false;
		    			}
		    			
		    			return;
		    		} 
				}
			}
			if(boat.finish_time!=null) finished=true;
			
			// When checkMaydayRescue reports the mayday over, the boat is fetched again with the
			// normal chat time. maydayDone then stops a new call in this same pass.
			if(window.maydayActive&!finished)
			{
				window.maydayActive = checkMaydayRescue(init.token,boat.messageBoatName,boat.msg,window);
				if(!window.maydayActive)
				{
					chatTime=timeStamp;
					boat.getBoatInfo(boatURL,init.token,chatTime,7, window);
					maydayDone=true;
				}
			}	
			
			// A non-continuing mayday is cleared once the boat moves again, which shows as a
			// positive twa.
			if(window.maydayActive&!maydayContinues & boat.twa>0.0&!finished)
			{
				window.maydayActive=false;
			}
			
			now = Calendar.getInstance().getTime();
			long timeDifference = raceStartTime-now.getTime();
			
			boolean haulBack = false;
			
			// Within the hour before the start, haulBack ends the polling phase on every poll.
			if((timeDifference>0)&(timeDifference<3600000))
			{
				haulBack = true;
			}
			
			// If more than 18,000,000 ms (five hours) have passed since the last DCSet, polling
			// may run to 31 seconds; otherwise it stops after 15.
			if (Calendar.getInstance().getTimeInMillis()-window.lastDCSetTime>18000000)
			{
				serverCountLimit=31;
			}
			else
			{
				serverCountLimit=15;
			}
			
			// Polling ends on any of these: a moved position, a stopped boat (twa 0) under one of
			// three conditions, the race finished, or the hour before the start.
			if(((lat!=boat.lat)|(lon!=boat.lon))|((boat.twa==0)&!window.timeServerUpdateNeeded)|
					((boat.twa==0)&window.notTWA0)|((serverCount>serverCountLimit)&boat.twa==0)
				    |((boat.race_finished))|finished|haulBack)
			{

				changed=true;
				now = Calendar.getInstance().getTime();
			    // Stamped with the local clock, not a server value; both fields receive the same
			    // milliseconds.
			    boat.serverTimeStamp = serverTime=now.getTime();
					
				double dist = distance.distFrom(lat,lon,boat.lat,boat.lon);
					
				if((Math.abs(boat.twa)>0)&!boat.race_finished)
				{
					// Time to cover the distance at the average of the old and new speeds, capped
					// at 30.1. For example, a quotient of 45 becomes 30.1, and one of 5 is raised
					// to 10.2 by the max below.
					serverJump = Math.min(dist/(((sog+boat.sog)/2.0)*(distance.getKTS_TO_MS())),30.1);
					last_cog=boat.cog;
				}
				else
				{
					// A stopped boat waits 10.2 seconds during a mayday, so rescue messages are
					// checked sooner, and 30.1 seconds otherwise.
					if(window.maydayActive)
					{
						serverJump=10.2;
					}
					else
					{
						serverJump=30.1;
					}
						
				}

				serverJump=Math.max(serverJump,10.2);
					
		    	lon	= boat.lon;
		    	lat = boat.lat;
		    	sog = boat.sog;
		    	twa = boat.twa;
		    	twd = boat.twd;
		    	
		    	// Course and speed are kept only when the boat is sailing above 1 degree of TWA,
		    	// so a stopped boat keeps its last moving values.
		    	if(Math.abs(boat.twa)>Math.toRadians(1.0))
		    	{
		    		last_cog=boat.cog;
		    		last_sog=boat.sog;
		    	}
		    	
		    	getPLMinimum(false);
		    	
		    	window.gotServerTime=true;
		    	window.timeServerUpdateNeeded=false;
		    	window.newServerTimeData=true;
    			window.serverJump.setText(String.format("%.2f", serverJump));
    			
	    		if(quickUpdate)
	    		{
	    			serverJump=Math.min(serverJump,10.2);
	    		}
	    	}
	    	else
	    	{
	    		// Before the first sync, a progress line is printed every second poll.
	    		if(!window.gotServerTime&serverCount%2==0)
	    			{
	    			    window.addOutputLine("Server syncronisation - " + serverCount + " out of maximum 30 seconds elapsed");
	    			}
	    		
				try 
	    		{
					Thread.sleep(1000);
	    		} catch (InterruptedException e) {
	    			if (NMEARunning)
	    			{
	    				NMEA.interrupt();
	    				NMEARunning=false;
	    			}
	    			if (AISRunning)
	    			{
	    				AIS.interrupt();
	    				AISRunning=false;
	    			}
	    			return;
	    		
	    		}
	    		
	    		// Reaching the limit ends polling without a change. The sleep then reuses the
	    		// serverJump from the previous pass, and lat and lon keep their old values.
	    		if(++serverCount > serverCountLimit)
	    		{
	    			changed = true;
	    			window.timeServerUpdateNeeded=false;
	    		}
	    	}    		
		}
		if(APRunning) window.addOutputLine("Server syncronisation completed in " + serverCount + " seconds.");		     		
		PolyManager=true;
		// Taken from the GRIB factory after each sync, when one is present.
		if (gf != null) gribUpdateTime = gf.nextDate;
		
		// A mayday call needs all of these: the option enabled, a stopped boat, not finished, race
		// started, no active, continuing or just-ended mayday, and the boat away from the start
		// position.
		if((window.makeMaydayCall)&(boat.twa==0)&(boat.finish_time==null)&(now.getTime()>raceStartTime)&
				!window.maydayActive&!maydayDone&!maydayContinues&(start_lat!=boat.lat&start_lon!=boat.lon))
		{
			try 
    		{
    			window.maydayActive = makeMaydayCall(init.token,boat);
    		} 
    		catch (IOException e) 
    		{
    			e.printStackTrace();
    		}
		}
		
		// The horn plays on every pass that meets the same stopped-boat conditions, independent of
		// the mayday state.
		if((window.BBQHornEnabled.isSelected())&(boat.twa==0)&(boat.finish_time==null)&
				(now.getTime()>raceStartTime)&(start_lat!=boat.lat&start_lon!=boat.lon))
		{
			utils.playSound("boat_horn.wav");
		}
		
		try 
		{
			window.serverTimeSleeping=true;
			// Number of half-second ticks, leaving about 3 seconds before the next poll. For
			// example, serverJump 30.1 gives (30100 - 3000) / 500 = 54.2, truncated to 54, so 55
			// ticks or 27.5 seconds.
			int icnt = (int) ((1000.0 * serverJump - 3000.0) / 500.0);
		
			for (int i=0; i<=icnt; i++)
			{
				// Other threads request a token refresh through needNewToken, and it is served
				// here between ticks.
				if(window.needNewToken) 
				{
					getNewToken(boatURL,init, window);
					window.needNewToken=false;
				}
				Thread.sleep(500);
				
				// An update request from the window ends the sleep early and starts the next
				// polling phase.
				if(window.timeServerUpdateNeeded)
				{
					window.gotServerTime=false;
					window.serverTimeSleeping=false;
					break;
				}
							
				long timeToStart = raceStartTime - Calendar.getInstance().getTimeInMillis();
				window.raceStartLeft.setText(utils.millisectoDays(timeToStart));
				// Remaining seconds shown with the 3-second hold added back: at i = 0 with icnt
				// 54, 0.5 × 60 = 30.
				window.serverJumpLeft.setText(String.format("%.0f", 0.5*(icnt-i+6)));
				
				// Instrument data goes out every 4th tick, or every 2 seconds. Passing i%10 means
				// AIS data goes out only on ticks that are multiples of both, every 20 ticks or 10
				// seconds.
				if(NMEAConnection.connected&i%4==0)
				{
					sendNMEAData(NMEAConnection.NMEAout,boat,i%10);
					// A write error marks the connection as lost and asks for an NMEA reset. The
					// sleep then ends early.
					if(NMEAConnection.NMEAout.checkError())
					{
						window.NMEAReset=true;
						NMEAConnection.connected=false;
						break;
					}
				}
			}
			
			changed=false;
		}
		catch (InterruptedException | ArrayIndexOutOfBoundsException e2) 
		{
			if (NMEARunning)
			{
				NMEA.interrupt();
				NMEARunning=false;
			}
			if (AISRunning)
			{
				AIS.interrupt();
				AISRunning=false;
			}
			return;
		} 
		}
	}
	
	/**
	 * Blocks until a race list and a token are obtained. It exits the application when the
	 * configured race is no longer listed. init.token is replaced in place, so callers see the new
	 * value through init.
	 */
	public static void getNewToken(String boatURL, Initialise init, Gui window) throws InterruptedException 
    {
			Race rc;
			Collection<Race> races;
			SOLConnection SOL = new SOLConnection(); 
		    races = new ArrayList<Race>();
		    
			// Repeats until the server returns at least one race. Each attempt is made only when
			// checkConnection succeeds.
			while (races.size() <= 0)
			{
				if (SOLConnection.checkConnection(window))
		    	{
		    		races = SOL.getRaces();
		    	}
			} 

		    Iterator<Race> ir;
		    ir = races.iterator();
		    boolean raceCurrent=false;
		    
		    while (ir.hasNext())
		    {
		        rc = ir.next();
		        // race_name is used as a regular expression pattern against each listed race name.
		        if(rc.race_name.matches(init.race_name)) raceCurrent=true;
		    }
		    if(!raceCurrent) 
		    {
		    	JOptionPane.showMessageDialog(window,
		    			"Race " + init.race_name + " is now closed. Application will exit",
		    			init.race_name, JOptionPane.INFORMATION_MESSAGE);
		    	System.exit(0);
		    }
		    
			boolean gotToken = false;
			while (!gotToken)
			{
				if (SOLConnection.checkConnection(window))
				{
					init.token = SOL.getSOLToken(init, window);
					// The string "error" from getSOLToken means failure. It is followed by a
					// one-second pause before the next try.
					if (init.token.matches("error"))
					{
					    window.addOutputLine("Data server connection error - trying again");
						Thread.sleep(1000);
					}
					else
					{
						gotToken = true;
				    }
			    }
		    }
    }
    
    
    /**
     * Writes one burst of instrument sentences from the boat's latest state: GGA, RMC, HDT, VHW,
     * VWT, VWR and MWD. When j is 0 and AIS data is ready, a position and a static message are
     * added for every other boat. The caller passes i%10, so AIS goes out on every tenth tick.
     */
    private void sendNMEAData(PrintWriter NMEAout, currentBoatInfo boat, int j) throws ArrayIndexOutOfBoundsException
    {
    	 		
    	String N="N";
    	String E="E";
    	String wd=",R,";
    	if (boat.lat<0) N="S";
    	if (boat.lon<0) E="W";
    	    	
    	// Minutes are taken from the fractional degrees and their signs dropped. For example, lat
    	// -33.5 gives (int) -33 and a fraction of -30, formatted as "3330.000" with hemisphere S.
    	double latFraction = (boat.lat - (int) boat.lat)*60.0;
    	double lonFraction = (boat.lon - (int) boat.lon)*60.0;
    	
    	String lat = String.format("%02d",Math.abs((int) boat.lat)) + 
    					String.format(java.util.Locale.ENGLISH,"%06.3f",Math.abs(latFraction));
    	
    	String lon = String.format("%03d",Math.abs((int) boat.lon)) + 
				String.format(java.util.Locale.ENGLISH, "%06.3f",Math.abs(lonFraction));
    	
    	Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
    	cal.setTimeInMillis((long) serverTime);
    	// Calendar.HOUR runs 0 to 11, so afternoon hours get 12 added. For example, 15:04 UTC
    	// gives HOUR 3 with AM_PM 1, formatted as "15".
    	String time = cal.get(Calendar.HOUR)==0 ? "00" : String.format("%02d",cal.get(Calendar.HOUR));
    	time = (cal.get(Calendar.AM_PM)==1 ? String.format("%02d", cal.get(Calendar.HOUR)+12) : time) + 
    			String.format("%02d",cal.get(Calendar.MINUTE)) + 
    			String.format("%02d", cal.get(Calendar.SECOND)) + ".";
    	time += cal.get(Calendar.MILLISECOND) + ",";
    	
    	// Date in DDMMYY form, with the year taken as an offset from 2000.
    	String dateString =  String.format("%02d", cal.get(Calendar.DATE))
        					+ String.format("%02d",cal.get(Calendar.MONTH)+1) 
        					+ String.format("%02d", cal.get(Calendar.YEAR)-2000);
    	 
    	double egm = 0;
    	
    	if(egmLoaded)
    	{
    		egm = egm96.getOffset(boat.lat, boat.lon);     		
    	}
    	
    	// The fixed fields follow the GGA layout: fix quality, satellites, HDOP and antenna
    	// altitude. The EGM96 offset fills the geoid separation field.
    	String NMEASentance = "GPGGA," + time + lat + "," + N + "," +
    	lon + "," + E + "," + "1,07,1.1,2.0,M," + String.format(java.util.Locale.ENGLISH,"%.1f",egm)+ ",M,,";
			
    	String checksum = utils.NMEACheckSum(NMEASentance);
		// The checksum is computed on the body without "$", and the prefix is added afterwards.
		NMEASentance = "$" + NMEASentance + checksum;
		NMEAout.println(NMEASentance);
		
		//$GPRMC,112233.,A,2255.555,S,15933.333,E,17.27,259.0,211261,000,S,A*13

		NMEASentance = "GPRMC,"+ time +	"A,"+ lat + "," + N + "," +
		lon + "," + E + "," + 
		String.format(java.util.Locale.ENGLISH,"%.2f,",boat.sog) + 
		String.format(java.util.Locale.ENGLISH,"%05.1f,",Math.toDegrees(boat.cog)) +
		dateString + ",000,E,A";
		
		checksum = utils.NMEACheckSum(NMEASentance);
		NMEASentance = "$" + NMEASentance + checksum;
		NMEAout.println(NMEASentance);
		
		// $IIHDT,178.5,T
		NMEASentance = "IIHDT," + String.format(java.util.Locale.ENGLISH, "%.1f", Math.toDegrees(boat.cog)) + ",T";
		checksum = utils.NMEACheckSum(NMEASentance);
		NMEASentance = "$" + NMEASentance + checksum;
		NMEAout.println(NMEASentance);
		
		NMEASentance = "IIVHW," + 
		String.format(java.util.Locale.ENGLISH, "%.1f",Math.toDegrees(boat.cog)) + ",T,," +
		String.format(java.util.Locale.ENGLISH, ",%.2f",boat.sog) + ",N,"+
		String.format(java.util.Locale.ENGLISH, "%.2f,K",(1.852*boat.sog));
		checksum = utils.NMEACheckSum(NMEASentance);
		NMEASentance = "$" + NMEASentance + checksum;
		NMEAout.println(NMEASentance);
		
		// The side of the wind follows the sign of twa: R for zero or positive, L for negative.
		if (boat.twa<0) wd=",L,";
		// boat.tws is in metres per second. It is converted with MS_TO_KTS for the knots field,
		// and then by 1.852 for km/h.
		NMEASentance = "IIVWT," + 
		String.format(java.util.Locale.ENGLISH, "%.2f",Math.toDegrees(Math.abs(boat.twa))) + 
		wd +  
		String.format(java.util.Locale.ENGLISH, "%.2f",(MS_TO_KTS*boat.tws)) + 
		",N," + String.format(java.util.Locale.ENGLISH, "%.2f,M,",boat.tws) +
		String.format(java.util.Locale.ENGLISH, "%.2f,K",(1.852*MS_TO_KTS*boat.tws));
		checksum = utils.NMEACheckSum(NMEASentance);
		NMEASentance = "$" + NMEASentance + checksum;
		NMEAout.println(NMEASentance);
		
		// Apparent wind is derived from boat speed, true wind speed in knots and the unsigned TWA.
		// The metres-per-second field instead converts the boat speed down to m/s and passes tws
		// unchanged.
		NMEASentance = "IIVWR," + 
		String.format(java.util.Locale.ENGLISH, "%05.1f",Math.toDegrees(utils.AWAFromTrue(boat.sog,(MS_TO_KTS*boat.tws), Math.abs(boat.twa)))) +
		wd +  String.format(java.util.Locale.ENGLISH, "%.2f",utils.AWSFromTrue(boat.sog, MS_TO_KTS*boat.tws, Math.abs(boat.twa))) +
		",N," + String.format(java.util.Locale.ENGLISH, "%.2f,M,",utils.AWSFromTrue(boat.sog/MS_TO_KTS, boat.tws, Math.abs(boat.twa))) +
		String.format(java.util.Locale.ENGLISH, "%.2f,K",(1.852*utils.AWSFromTrue(boat.sog, (MS_TO_KTS*boat.tws), Math.abs(boat.twa))));
		checksum = utils.NMEACheckSum(NMEASentance);
		NMEASentance = "$" + NMEASentance + checksum;
		NMEAout.println(NMEASentance);

		NMEASentance = "IIMWD," +
		String.format(java.util.Locale.ENGLISH,"%05.1f,",Math.toDegrees(boat.twd)) +
		"T,,," + 
		String.format(java.util.Locale.ENGLISH, "%.2f",MS_TO_KTS*boat.tws) + 
		",N," + String.format(java.util.Locale.ENGLISH, "%.2f,M",boat.tws);

		//$IIMWD,170.0,T,,,15.98,N,8.22,M*59

		checksum = utils.NMEACheckSum(NMEASentance);
		NMEASentance = "$" + NMEASentance + checksum;
		NMEAout.println(NMEASentance);
		

		//Send AIS info for the other boats
		if((AISRunning)&&AISData.AISReady&(j==0))
		{
			for (int i=0; i<AISData.AISBoatList.size(); i++)
			{
				currentBoatInfo AISboat = AISData.AISBoatList.get(i);
				AisMessage1 msg1 = new AisMessage1();
				msg1.setRepeat(0);
				msg1.setUserId(AISboat.MMSI); // set mmsi
				if (AISboat.sog<0.3)
				{
					msg1.setNavStatus(5);
				}
				else
				{
					msg1.setNavStatus(8); // Set navigational status
				}
				msg1.setRot(0);
				// AIS speed is in tenths, so sog 10.5 is sent as 105. Position is in 1/10000 of a
				// minute, degrees × 600000.
				msg1.setSog((int)(AISboat.sog*10));
				msg1.setPosAcc(1);;
				AisPosition pos = new AisPosition((long)(AISboat.lat *600000), 
						(long)(AISboat.lon * 600000) );
				msg1.setPos(pos);

				// COG is sent in tenths of a degree and heading in whole degrees, both from the
				// same course value.
				msg1.setCog((int) (Math.toDegrees(AISboat.cog)*10)); // Set course of heading
				msg1.setTrueHeading((int) Math.toDegrees(AISboat.cog));
				msg1.setUtcSec((int) (AISboat.serverTimeStamp/1000));
				msg1.setSpecialManIndicator(0);
				msg1.setSpare(0);
				msg1.setRaim(0);
				msg1.setSyncState(0);
				msg1.setSlotTimeout(0);
				msg1.setSubMessage(2230);

				Vdm vdm = new Vdm(); // Creates a new VDM sentence that encapsulate a VDM message
				vdm.setTalker("AI"); // Set the NMEA 0183 talker
				vdm.setTotal(1); 
				vdm.setNum(1);

				try 
				{
					vdm.setMessageData(msg1);
				} catch (SixbitException ex) {
					ex.printStackTrace();
				}

				vdm.setChannel('A');

				NMEASentance = vdm.getEncoded();
				NMEAout.println(NMEASentance);
				
				// The static message is rebuilt and sent for every boat each time AIS data goes
				// out.
				AisMessage5 msg5 = new AisMessage5();
				msg5.setRepeat(0); // Set number of time the message must be repeated
				msg5.setUserId(AISboat.MMSI); // set mmsi
				msg5.setCallsign(AISboat.boatName.toUpperCase());
				msg5.setName(AISboat.boatName.toUpperCase());
				// Destination is the waypoint after the own boat's current leg, not the other
				// boat's leg; past the end of the course list it is the last entry.
				int wpid = Math.min(Integer.parseInt(boat.current_leg)+1, courseWPlist.size()-1);
				waypoints cp = courseWPlist.get(wpid);
				msg5.setDest(cp.name.toUpperCase());
				msg5.setImo(Integer.parseInt(AISboat.id));
				msg5.setShipType(36);
				msg5.setDimBow(5);
				msg5.setDimPort(2);
				msg5.setDimStarboard(2);
				msg5.setDimStern(5);
				msg5.setPosType(3);
				msg5.setDraught(20);
				msg5.setDte(0);

				vdm = new Vdm();
				vdm.setTalker("AI");
				vdm.setChannel('A');

				try 
				{
					vdm.setMessageData(msg5);
				} catch (SixbitException ex) {
					ex.printStackTrace();
				}

				// createSentences splits the payload across as many sentences as its length needs.
				msg5Sentence = vdm.createSentences();
				for (int sentenceIndex = 0; sentenceIndex < msg5Sentence.length; sentenceIndex++)
				{
					NMEAout.println(msg5Sentence[sentenceIndex].getEncoded());
				}
			}
		}
	}
	
    /**
     * Returns the boats in the document that are not in selectedList. Names are compared upper
     * case and whole, the boat name taken literally. A null document gives null.
     */
    private String[] getCurrentBoatList(Document doc, Initialise init, String[] selectedList, Gui window) throws IOException
    {
    	String boatList[] = null;
	    if (doc!=null)
	    {    	
	    	boatList = SOLConnection.getElementList(doc,"boat","name");
	    	
	    	for (int i=0; i<boatList.length; i++)
	    	{
	    		boatList[i] = boatList[i].toUpperCase();
	    	}

	    	// First pass records the indexes of kept names, second pass copies them into an array
	    	// of exactly that size. Order follows the document. For example, names [Alpha, Beta]
	    	// with a selected list of ["beta"] give ["ALPHA"].
	    	int[] index = new int[boatList.length];
	       	int j=0;
	       	 	
	       	for (int i=0; i<boatList.length; i++)
	       	{
	       		boolean found = false;
	       		for (int k=0; k<selectedList.length; k++)
	       		{
	       			if(selectedList[k].toUpperCase().matches(Pattern.quote(boatList[i].toUpperCase())))
	       			{
	       				found = true;
	       				break;
	       			}	       			
	       		}
	       		if(!found)
	       		{
	       			index[j]=i;
	       			j++;
	       		}
	       	}      	
	    
	    	String newBoatList[] = new String[j];
	      	for (int i=0; i<j; i++)
	      	newBoatList[i]=boatList[index[i]];
	      	return newBoatList;
	    }
	    else
	    {
	    	return boatList;
	    }
    }
    
    /**
     * Inverse of getCurrentBoatList: keeps document boats whose upper-case name equals some
     * selected entry. For example, names [Alpha, Beta] with a selected list of ["beta", "Gamma"]
     * give ["BETA"]; selected names absent from the document drop out.
     */
    private String[] getMatchingBoatList(Document doc, Initialise init, String[] selectedList, Gui window) throws IOException
    {
    	String boatList[] = null;
        if (doc!=null)
	    {    	
	    	boatList = SOLConnection.getElementList(doc,"boat","name");
	    	
	    	for (int i=0; i<boatList.length; i++)
	    	{
	    		boatList[i] = boatList[i].toUpperCase();
	    	}

	    	int[] index = new int[boatList.length];
	       	int j=0;
	       	 	
	       	for (int i=0; i<boatList.length; i++)
	       	{
	       		boolean found = false;
	       		for (int k=0; k<selectedList.length; k++)
	       		{
	       			if(selectedList[k].toUpperCase().matches(Pattern.quote(boatList[i].toUpperCase())))
	       			{
	       				found = true;
	       				break;
	       			}	       			
	       		}
	       		if(found)
	       		{
	       			index[j]=i;
	       			j++;
	       		}
	       	}      	
	    
	    	String newBoatList[] = new String[j];
	      	for (int i=0; i<j; i++)
	      	newBoatList[i]=boatList[index[i]];
	      	return newBoatList;
	    }
	    else
	    {
	    	return boatList;
	    }
    }
    
	/**
	 * Broadcasts the call to the configured mayday boats, or to "Everyone" when that list is
	 * empty, then hoists the flag list. It returns true unless sendMessage throws.
	 */
	private boolean makeMaydayCall(String token, currentBoatInfo boat) throws IOException
	{
		Date now = Calendar.getInstance().getTime();
		window.addOutputLine(now.toString() + " Mayday call initiated");
		
		String respondents = "Everyone";
		
		if(init.maydayBoatList.length()>0) respondents=init.maydayBoatList;
		
		DCFactory.sendMessage(token,"Mayday Mayday Mayday "+ respondents,1);
		int[] flaglist = {29,27,28};
		AutoPilot.hoistMaydayFlag(init,boat,flaglist);
		return true;
	}
    
    /**
     * Returns true while the mayday should stay active. Null inputs keep it active. A message
     * counts when its sender passes the boat filter and its text reads "MAYDAY <username>
     * <command> <value>", optionally followed by "1" to keep the rescue going. The first such
     * command that applies successfully decides the result.
     */
    public boolean checkMaydayRescue(String token, String[] messageBoatName, String[] msg, Gui window)
    {
    	if ((messageBoatName==null)|(msg==null))
    	{
    		return true;
    	}
    	
    	boolean found = true;
    	boolean matchFound = false;
    	Date now = Calendar.getInstance().getTime();
    	
		String boatlist[];
		
		if(maydayContinues)
		{
			boatlist = maydayBoat;
		}
		else
		{
			boatlist = window.selectedBoatList;
		}
		
		for (int i=0; i<messageBoatName.length;i++)
    	{
			 matchFound=true;
			 // Senders are filtered only when a mayday boat list is configured. If the list used
			 // has no entries, the inner loop does not run and every sender passes.
			 if(init.maydayBoatList.length()>0)
			 {
				 for (int k=0; k<boatlist.length;k++)
				 {
					 matchFound = false;
					 if (boatlist[k].toUpperCase().matches(Pattern.quote(messageBoatName[i].toUpperCase()))) 
					 {
						 matchFound=true;
					 	 break;
					 }
				 }
			 }
		    
			if(matchFound)
			{
				String[] message = msg[i].split("\\s");
				// At least four words are required, so a bare "MAYDAY <username>" is skipped.
				if(message.length>3)
				{
					if((message[0].toUpperCase().matches("MAYDAY"))&(message[1].toUpperCase().matches(init.username.toUpperCase())))
					{
						String[] command = new String[1];
						double[] value = new double[1];
						double[] delay = new double[1];
						long[] DCsleepTime = new long[1];
						command[0]=message[2];
						// The command value is given in degrees and stored in radians. A value that
						// is not a number leaves the message unanswered.
						try { value[0]= Math.toRadians(Double.valueOf(message[3])); } catch (NumberFormatException e) { continue; }
						delay[0]=0.0;
						DCsleepTime[0]=0;   //Rescue commands are immediate
				
						// Any fifth word other than "1" leaves maydayContinues unchanged; only a
						// message with exactly four words resets it.
						if (message.length>4)
						{
							if (message[4].matches("1"))
							{
								maydayContinues = true;
								maydayBoat[0] = messageBoatName[i];
							}
						}
						else
						{
							maydayContinues = false;
						}
							
						try
						{
							DCFactory.setDCList(init, command, value, delay, 1, DCsleepTime, window);
							found=false; //False indicates that process completed OK & Mayday over
							// A continuing rescue is acknowledged and kept open for commands 1 to
							// 3. A command arriving with the counter at 4 ends the rescue, with an
							// extra notice that the maximum was used.
							if(maydayContinues & rescueCommands<4)
							{
								window.addOutputLine(now.toString() + " Rescue initiated by " + messageBoatName[i] + " with " + msg[i]);
								DCFactory.sendMessage(init.token,"Roger "+ messageBoatName[i] + ". Rescue commands " + rescueCommands + " of 4 used.",7);
								found=true;  //Set True until no following rescue mesage received
								rescueCommands++;
							}
							else
							{
								DCFactory.sendMessage(init.token,"Thanks "+ messageBoatName[i] + " for the rescue. Mayday over.",1);
								if(rescueCommands>3)
								{
									DCFactory.sendMessage(init.token,messageBoatName[i] + ", maximum commands used. Rescue attempt over.",7);
								}
								window.addOutputLine(now.toString() + " Rescue completed by " + messageBoatName[i] + " with " + msg[i]);
								maydayContinues=false;
								rescueCommands=1;
							}
							return found;
						}
						catch (Exception e)
						{
							found=true; //Indicate process did not complete successfully
							continue;
						}
					}	
					else
						found=true;
				}
			}
    	}
		return found;
    }
    
    /**
     * Scans TWA upward from 0 in steps of 1/div (0.2) over the polar's range. Each step
     * interpolates the polar speed at the boat's current wind speed and stops at the first speed
     * above PLspeedLimit. For example, nTWA 181 gives 900 samples, from 0.0 to 179.8.
     * Interpolation index errors are printed and the scan continues.
     */
    private void getPLMinimum(boolean Feedback)
    {
    	double div = 5.0;
    	int twacnt = (int)((BP.nTWA-1)*div);
    	double sog = 0.0;
    	for (int i=0; i<twacnt;i++)
    	{
    		minTWA = i/div;
    		try {
				sog = utils.Interpolate(BP.twa, BP.tws_ms, BP.sPD, 
        					Math.abs(minTWA), boat.tws);
			
				if(sog>PLspeedLimit)
				{
					if(Feedback) window.addOutputLine(String.format("Performance Loss Minimum TWA %.3f",minTWA));
					break;
				}
			} catch (ArrayIndexOutOfBoundsException e)
			{
				e.printStackTrace();
			}
    	}	
    }
    
    /**
     * On date-line races, negative longitudes are mapped into the 0 to 360 range, so -170 becomes
     * 190. Other values are returned unchanged.
     */
    public double checkDateLine(double lon)
    {
    	if((window.dateLine)&(lon<0))
    	{
    		return (lon+=360.0);
    	}
    	else
    	{
    		return lon;
    	}
    }   
}
