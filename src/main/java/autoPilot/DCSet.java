package autoPilot;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The Class DCSet.
 * Boat dynamic command set
 *
 */
public class DCSet {

	/** The Data command set list. */
	public ArrayList<DCFactory> DClist = new ArrayList<DCFactory>();
	
	/** The Data command set hash map. */
	public HashMap<String,String> DCHashMap = new HashMap<String,String>();

	/**
	 * Provides hash map to identify boat data commands uniquely and quickly.
	 */
	public void makeHashMap() {
		DCHashMap = new HashMap<String,String>(); // Clear old values
		if(DClist.size()>0){
			for (int i=0;i<DClist.size();i++){
				DCFactory dc=DClist.get(i);		
				// The key joins time, command and values with no separator, so different fields
				// can make the same key; later entries with a matching key replace earlier ones.
				DCHashMap.put(String.valueOf(dc.time)+dc.command+dc.values,dc.ids);
			}
		}
	}
	
	/**
	 * Replaces the command list with that of another DCSet.
	 *
	 * @param set the set of data commands
	 */
	public void addAll(DCSet set) {
		// The list is replaced, not appended to, and the map is rebuilt to match it.
		DClist=new ArrayList<DCFactory>();
		DClist.addAll(set.DClist);
		makeHashMap();
	}

}
