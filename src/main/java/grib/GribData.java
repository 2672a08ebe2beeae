package grib;

import java.util.Date;

/* The Grib data C struct object */
public class GribData {
		public String target_time;	/* Time the forecast is targeted for */
		public Date grib_time;		/* Time the grib file was created */
		/**
		 * Row and column grids of the two wind components.
		 */
		public double[][] U, V; 	/* Forecast arrays of wind velocity */
	    /**
	     * Index 0 and 1 hold the range of U and V respectively.
	     */
	    double[] min_val = new double[2] ,max_val = new double[2];		/* Min/Max values of wind velocity in arrays */
};
