package pt.elvenex.R3.util;

import java.util.ArrayList;
import java.util.List;

import pt.elvenex.R3.R3;

/**
 * This class implements iterative path simplification in the manner of
 * Ramer's procedure for polygonal approximation of curves.
 */
public class PathSimplifier {
  
  /**
   * Finds the interior point farthest from the chord first to last. The endpoints are never
   * measured. Adjacent indices leave the result at its initial values.
   */
  private static PathSegmentError computeSegmentError(R3[] pathPoints,  
                                                      int  firstPointIdx, 
                                                      int  lastPointIdx) {

    PathSegmentError segmentError = new PathSegmentError(firstPointIdx, 
                                                         lastPointIdx);
    R3 firstPoint = pathPoints[firstPointIdx];
    R3 lastPoint  = pathPoints[lastPointIdx];
    R3 segment = R3.sub(lastPoint, firstPoint);
    double segmentModulus = R3.modulus(segment);
    
    for (int pointIdx = firstPointIdx+1; pointIdx < lastPointIdx; pointIdx++) {
      double pointError = 
        R3.distanceToSegment(pathPoints[pointIdx], 
                             firstPoint,           
                             lastPoint, 
                             segment, 
                             segmentModulus)[0];
      if (pointError > segmentError.maxError) {
        segmentError.maxError = pointError;
        segmentError.maxErrorPointIdx = pointIdx;
      }
    }    
    
    return segmentError;
  }
  
  /**
   * Ramer splitting. The worst segment is split at its farthest point until maxSegments is reached
   * or the error is no longer above maxError. Each split adds exactly one segment.
   */
  public static PathSimplifierResult simplifySection(R3[] pathPoints,    
                                                     int  fromPointIdx,  
                                                     int  toPointIdx, 
                                                     int  maxSegments, 
                                                     double  maxError) {
    List<PathSegmentError> segmentCandidates = new ArrayList<PathSegmentError>();

    PathSegmentError worstSegment = 
      computeSegmentError(pathPoints, fromPointIdx, toPointIdx);
    
    segmentCandidates.add(worstSegment);
    
    while(segmentCandidates.size() < maxSegments && 
          worstSegment.maxError > maxError) {
     
      worstSegment = null;
      for (PathSegmentError segment : segmentCandidates)  
        if (worstSegment == null || segment.maxError > worstSegment.maxError) 
          worstSegment = segment;
      
      // Every remaining point lies on its chord, so further splits cannot reduce the error.
      if (worstSegment.maxError == 0.0) // No need to keep on going
        break;
      // The worst segment now in the list, not the one split last, decides whether to go on.
      if (worstSegment.maxError <= maxError)
        break;

      // Both halves share the split point, so the segments still tile the section with no gaps.
      segmentCandidates.remove(worstSegment);
      segmentCandidates.add(computeSegmentError(pathPoints, 
                                                worstSegment.firstPointIdx,
                                                worstSegment.maxErrorPointIdx));
      segmentCandidates.add(computeSegmentError(pathPoints, 
                                                worstSegment.maxErrorPointIdx,
                                                worstSegment.lastPointIdx));
    }

    // Find used points indexes
    boolean[] isSegmentTipPoint = new boolean[pathPoints.length];
    // The kept points are the segment ends. n segments tiling the section give n+1 distinct tips.
    for (PathSegmentError segment : segmentCandidates) {
      int firstPointIdx = segment.firstPointIdx;
      
      isSegmentTipPoint[segment.lastPointIdx] = true;
      isSegmentTipPoint[firstPointIdx] = true;
    }    
    int[] pointsIdxs = new int[segmentCandidates.size() + 1];
    int resultItemIdx = 0;
    // Scanning by index returns the kept points in ascending order, whatever the order of the
    // candidates.
    for (int pointIdx = fromPointIdx; pointIdx <= toPointIdx; pointIdx++)
      if (isSegmentTipPoint[pointIdx]) 
        pointsIdxs[resultItemIdx++] = pointIdx;
    
    
    // The reported error is that of the segment chosen last, or of the whole section if no split
    // happened.
    return new PathSimplifierResult(maxSegments, 
                                    maxError,
                                    pointsIdxs,
                                    worstSegment.maxError);
  }
  
  /**
   * Simplifies the given <code>pathPoints</code> one maximum of <code>
  	* maxSegments</code>, and/or until max error < <code>maxErr</code>
   * 
   * @param pathPoints The points we want to simplify
   * @param maxSegments maximum segments used for simplification
   * @param maxErr maximum error in simplification
   * @return <code>PathSimplifierResult</code> object with simplification result
   */
  public static PathSimplifierResult simplify(R3[] pathPoints, 
                                              int maxSegments, 
                                              double maxErr) {
    // The first and last points are always kept. At least one point is needed, or index 0 is out
    // of range.
    return simplifySection(pathPoints, 0, pathPoints.length-1, 
                           maxSegments, maxErr);
  }  
}
