/*
 * Picks the up or down peak of a polarDip, turns its TWA into a bearing from the wind direction,
 * then derives the opposite bearing and the difference from the direct bearing.
 */
package polar;

import autoPilot.utils;

public class PolarPeaks {
	public double twa;
	public double bearing;
	public double sog;
	public final short N = 2;
	public final short W = 3;
	public short peakType;
	public double bearingDiff;
	public double directBearing;
	public double reverseBearing;

	public PolarPeaks(polarDip pd, double bearing, double twd, boolean up) {
		this.directBearing = bearing;
		if (up) {
			this.twa = pd.twaUp;
			this.sog = pd.sogUp;
		} else {
			this.twa = pd.twaDown;
			this.sog = pd.sogDown;
		}
		this.bearing = utils.twa2Bearing(twd, twa);
		reverseBearing();
		bearingDiff = utils.bearingDiffRadians(this.bearing, directBearing);
	}

	/**
	 * Must run after bearing is set. Subtracting π and wrapping once keeps a [0, 2π) bearing in
	 * range: 1.0 gives 4.14.
	 */
	public void reverseBearing() {
		reverseBearing = bearing - Math.PI;
		if (reverseBearing < 0) {
			reverseBearing = reverseBearing + 2 * Math.PI;
		}
	}

}
