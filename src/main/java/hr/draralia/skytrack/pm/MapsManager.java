package hr.draralia.skytrack.pm;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

/**
 * A helper class for maps manipulation.
 */
public class MapsManager {

	/**
	 * 
	 * @param county - three charachters for county name. Example: hrv
	 * @return the version for specific county; currently always <b>null</b>
	 */
	public static String checkMapVersionOnServer(String county){
		return null;
	}
	
	/**
	 * Not implemented.
	 * @param country - country name of the map
	 * @param path - folder for the map
	 * @param fileName - name of the map file
	 * @return always <code>false</code>
	 */
	public static boolean downloadMap(String country, String path, String fileName){
		boolean res = false;
		
		
		return res;
	}
	
	/**
	 * 
	 * @param folder - folder where the program stores the maps
	 * @return the array of names of available maps
	 */
	public static ArrayList<String> getAvaibleMapsOnPhone(File folder){
		// Returns an empty list when the folder is missing or unreadable, because listFiles then
		// returns null.
		ArrayList<String> res = new ArrayList<String>();
		
		FilenameFilter filter = new FilenameFilter() {
			   public boolean accept(File dir, String filename)
			    { return filename.matches(".+-v\\d{8}\\.map"); }//filtering the files by: name-v8digits.map
			};
		File files[] = folder.listFiles(filter);
		if (files != null) {
			for (File file : files) {
				res.add(file.getName());
			}
		}
		
		return res;
	}
	
	/**
	 * 
	 * @param mapName - name of the map. Should be in format: countryName-vXXXXXXXX.map
	 * @return - array, where [0]-contains county name, and [1]-map version
	 */
	public static String[] parseMapName(String mapName){
		// Requires a '-' followed by 'v' and a later '.'; without a '-', lastIndexOf gives -1 and
		// substring throws. "hrv-v12345678.map" gives ["hrv", "12345678"].
		String[] res = new String[2];
		
		res[0] = mapName.substring(0,mapName.lastIndexOf('-'));
		// +2 skips the "-v" before the version digits.
		res[1] = mapName.substring(mapName.lastIndexOf('-')+2,mapName.lastIndexOf('.'));
		return res;
	}
	
	/**
	 * Inverse of parseMapName; ("hrv", "12345678") gives "hrv-v12345678.map", which the phone
	 * filter accepts only when the version has exactly 8 digits.
	 */
	public static String generateMapName(String country, String version){
		String res = "";
		
		res += country + "-v"+version+".map";
		
		return res;
	}
	
}
