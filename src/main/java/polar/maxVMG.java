package polar;

import java.io.Serializable;

public class maxVMG implements Serializable {
	/**
	 * VMG table for max VMG points
	 */
	private static final long serialVersionUID = -2799532427715435732L;
	/**
	 * Index of TWS, rounded from TWS_KTS
	 */
	public int[] indexDown;
	public int[] indexUp;
	/** TWS in m/s */
	double[] tws_ms;
	/** TWS in knots */
	public double[] tws_kts;
	/** number of TWS lines */
	int nTWS;
	/** TWA for max SPD */
	public double[] twaMaxSPD;
	/** Max vmg down */
	public double[] vmgMaxDown;
	/** Max vmg up */
	public double[] vmgMaxUp;
	/** Max SPD */
	public double[] maxSPD;
	/** TWA for max vmg down */
	public double[] twaMaxDown;
	/** TWA for max vmg up */
	public double[] twaMaxUp;

	/**
	 * Receives the number of TWS lines
	 * 
	 * @param nTWS
	 */
	public maxVMG(int nTWS) {

		// Every array gets length nTWS, so index i refers to the same TWS line in all of them.
		// Values stay zero until filled.
		this.nTWS = nTWS;
		maxSPD = new double[nTWS];
		twaMaxDown = new double[nTWS];
		twaMaxSPD = new double[nTWS];
		twaMaxUp = new double[nTWS];
		tws_kts = new double[nTWS];
		tws_ms = new double[nTWS];
		vmgMaxDown = new double[nTWS];
		vmgMaxUp = new double[nTWS];
		indexUp = new int[nTWS];
		indexDown = new int[nTWS];
	}

}
