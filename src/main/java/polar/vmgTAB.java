/*
 * VMG and speed tables indexed [TWA][TWS], with per-TWS dip counts, dip flags and lists of
 * polarDip entries, all sized from nTWA and nTWS.
 */
package polar;

import java.io.Serializable;
import java.util.ArrayList;

public class vmgTAB implements Serializable {
	private static final long serialVersionUID = -8997439528538014300L;
	public double[][] vmg;
	public double[][] sPD;
	public double[] tws_kts;
	public double[] tws_ms;
	double[] twa;
	public int[] nDips;
	public boolean[] hasDip;
	int nTWA;
	int nTWS;
	public ArrayList<ArrayList<polarDip>> polarDipArray;

	public vmgTAB(int nTWA, int nTWS) {
		this.nTWA = nTWA;
		this.nTWS = nTWS;
		twa = new double[nTWA];
		tws_kts = new double[nTWS];
		tws_ms = new double[nTWS];
		vmg = new double[nTWA][nTWS];
		sPD = new double[nTWA][nTWS];
		nDips = new int[nTWS];
		hasDip = new boolean[nTWS];
		// One empty list per TWS column, so polarDipArray.get(i) is valid for each i below nTWS.
		polarDipArray = new ArrayList<ArrayList<polarDip>>();
		for (int i = 0; i < nTWS; i++) {
			polarDipArray.add(new ArrayList<polarDip>());
		}
	}

}
