package polar;

import java.io.Serializable;

/*
 * Class used for balanced beam reaches. 4 vertices of a balanced reach beam for
 * TWA up and down. Happens only in reaches, in all points of sailing.
 */
public class TWAtab implements Serializable {
	private static final long serialVersionUID = -6736389799087926550L;

	public int nval;

	/**
	 * isFound[i] tells whether TWA[i] holds a value. Both arrays share the same six indices.
	 */
	public double[] TWA = new double[6]; // TWA up x4, down x2

	public boolean[] isFound = new boolean[6]; // checks validity of twa values

}
