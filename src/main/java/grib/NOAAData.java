package grib;

/**
 * Directory and file names of one NOAA GFS run and of the run before it.
 */
public class NOAAData {
	public String resolution;
	public String fileType;
	public String GFSDirectory;
	public String GFSFile;
	public String firstGFSDirectory;
	public String firstGFSFile;
	public String gribFileName;
}
