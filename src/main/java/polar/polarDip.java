package polar;

import java.io.Serializable;

public class polarDip implements Serializable {
	/**
	 * Store polar dips
	 */
	private static final long serialVersionUID = 1592920929568037983L;
	/**
	 * TWA of up peak
	 */
	public double twaUp;
	/**
	 * SOG of up peak
	 */
	public double sogUp;
	/** TWA of down peak */
	public double twaDown;
	/** SOG of down peak */
	public double sogDown;
	/**
	 * TWS corresponding to this peaks
	 */
	public double tws;
	/** TWA of maxVMH point */
	public double twa;
	/** SOG of maxVMH point */
	public double sogDirect;
	/**
	 * Maximum VMH point
	 */
	public double maxVMH;
	/** Angle difference between peak and VMH point */
	public double angleDif;
	public boolean found;

	/**
	 * All fields start at zero and found starts false until the caller fills them in.
	 */
	public polarDip() {
	}

}
