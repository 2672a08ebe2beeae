/*
 * Gathers one polar dip's up and down peak angles and speeds with the direct course and wind
 * direction, converting each peak TWA to a bearing and each bearing to its opposite.
 */
package polar;

import autoPilot.utils;

/*
 * Class used for VMH calculation
 */
class VMH {
	double sogUp;
	double sogDirect;
	double sogDown;
	double twaUp;
	double twaDown;
	double twa;
	double tws;
	double twd;
	double bearingDown;
	double reverseBearingDown;
	double bearingUp;
	double reverseBearingUp;
	double bearingDirect;

	public VMH(polarDip pd, double twd, double bearingDirect, double sogDirect) {
		this.bearingDirect = bearingDirect;
		this.twd = twd;
		this.twaUp = pd.twaUp;
		this.twaDown = pd.twaDown;
		this.tws = pd.tws;
		// TWA of the direct course, derived from the wind direction and the direct bearing.
		twa = utils.bearing2twa(twd, bearingDirect);
		this.sogUp = pd.sogUp;
		this.sogDown = pd.sogDown;
		this.sogDirect = sogDirect;
		bearingUp = utils.twa2Bearing(twd, twaUp);
		bearingDown = utils.twa2Bearing(twd, twaDown);
		reverseBearingUp = reverseBearing(bearingUp);
		reverseBearingDown = reverseBearing(bearingDown);

	}

	/**
	 * Subtracts π and adds 2π only when the result is negative, so 4.0 gives 0.86 and 1.0 gives
	 * 4.14.
	 */
	private double reverseBearing(double bearing) {
		double reverseBearing = bearing - Math.PI;
		if (reverseBearing < 0) {
			reverseBearing = reverseBearing + 2 * Math.PI;
		}
		return reverseBearing;
	}
}
