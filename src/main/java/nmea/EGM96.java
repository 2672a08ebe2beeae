package nmea;

import autoPilot.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;

/*
 * Class to handle input of the EGM96 model and return its offset to WGS84
 */

public class EGM96
{
    double [] lat = new double[721];
    double [] lon = new double[1440];
    int[][] offset = new int[721][1440];
    double[][] offsetd = new double[721][1440];
    byte[] buffer = new byte[2];
    
    public EGM96() throws IOException, URISyntaxException {
	
	EGM96.class.getResource("/WW15MGH.DAC");

	ClassLoader loader = ClassLoader.getSystemClassLoader();
	// The model file is read through the system class loader, so it must be on the classpath.
	InputStream in = loader.getResourceAsStream("WW15MGH.DAC");
	
	double latv=90;
	double lonv=0;
	boolean started=false;
		
	// Rows are filled from the top index downward, so lat[] ends up ascending from -90 to 90 in
	// 0.25 degree steps.
	int ic=720;
	
	//Construct the model from 90 lat down to -90 lat, 0 - 360 long

	for (int i=0; i<721; i++)
	{
	    //Start at the maximum latitude, stored at the top of the array
	    
	    lat[ic]=latv;

	    latv=latv-0.25;
	    lonv=0;

	    for (int j=0; j<1440; j++)
	    {
		// The longitude axis is filled only on the first row, because it is the same for every
		// row.
		if (!started) {
    		
		    lon[j] = lonv;
		    lonv = lonv + 0.25;
    		
		}
	
		// Each point is a 2 byte value in hundredths of a metre. For example, 1234 becomes 12.34.
		in.readNBytes(buffer, 0, 2);
		offset[ic][j] = (int) utils.byteToInt(buffer, 0,2);
		offsetd[ic][j] = (double) offset[ic][j]/100;
	    
	    }

	    if (!started) started=true;
	    ic--;
	}
	
	in.close();
    }
 
    public double getOffset(double latv, double lonv)  throws ArrayIndexOutOfBoundsException
	{
	    double offsetv = 0.0;
    
	    // Negative (western) longitudes are mapped onto the 0 to 360 grid, because lon[] only
	    // covers 0 to 359.75.
	    if (lonv < 0){
		lonv = lonv + 360;
    	
	    }
    
	    offsetv = utils.Interpolate(lat, lon, offsetd, latv, lonv);
	    
	    return offsetv;
	}	

}
