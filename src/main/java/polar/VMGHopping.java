/*
 * Parallel arrays, each allocated to length nTWA, where one index refers to the same TWA entry
 * across all of them.
 */
package polar;

public class VMGHopping {
	public double[] bearing; // bearing 0-2pi from North
	public double[] sog;
	public double[] twa;
	public double[] vmc;
	int nTWA;
	public int maxVMCIndex;
	public double maxVMC;
	double[] bearingDiff;

	public VMGHopping(int nTWA) {
		this.nTWA = nTWA;
		bearing = new double[nTWA];
		vmc = new double[nTWA];
		sog = new double[nTWA];
		twa = new double[nTWA];
		bearingDiff = new double[nTWA];
	}

}
