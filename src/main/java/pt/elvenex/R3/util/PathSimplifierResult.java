package pt.elvenex.R3.util;

/**
 * PathSimplifierResults is a data structure with the path simplification result.
 * It is used as return value of the <code>PathSimplifier.simplify(...)</code> 
 * method, which simplifies an array of <code>R3</code> points into an 
 * <code>PathSimplifierResult</code> object.
 * 
 * @see PathSimplifier
 */
public class PathSimplifierResult { 
  public final int requestedMaxSegments;
  public final double requestedMaxError;
  /**
   * Ascending indices into the original point array, including both section ends. The array is
   * stored as passed.
   */
  public final int[] pointsIdxs;
  /**
   * Error of the segment chosen last by the simplifier, not the requested limit.
   */
  public final double error;
  
  public PathSimplifierResult(int requestedMaxSegments, 
                              double requestedMaxError,
                              int[] pointsIdxs,
                              double error) {
    this.requestedMaxSegments = requestedMaxSegments;
    this.requestedMaxError = requestedMaxError;
    this.pointsIdxs = pointsIdxs;
    this.error = error;
  }
  
  public String toString() {
    // Shows only the requested limits, e.g. 10|0.5. The indices and the error are left out.
    return new StringBuffer().append(requestedMaxSegments)
                             .append("|")
                             .append(requestedMaxError)
                             .toString();
  }
}
