package autoPilot;

/**
 * The first waypoint steering thread, replaced by steerBoatThread2. Only its type is still used.
 */
public class steerBoatThread {
}
