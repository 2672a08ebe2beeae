package autoPilot;

/**
 * Plain old Java object to store the race info.
 */

class Race{
	
	/** The race id. */
	int race_id;
	
	/** The race name. */
	String race_name;
	
	/**
	 * Instantiates a new Race object.
	 *
	 * @param race_id the race ID
	 * @param race_name the race name
	 */
	public Race(int race_id, String race_name){
		// Plain holder of the race id and name.
		this.race_id=race_id;
		this.race_name=race_name;
	}
	
}
