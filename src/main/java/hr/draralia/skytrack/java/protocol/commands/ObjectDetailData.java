/*
 * Describes one map object: IDs, name, icon, colour, position, size, link, GIS fields and a
 * boolean flag. All values are set once by the constructor. It is Serializable so lists of it can
 * travel in CommandObjectDetail.
 */
package hr.draralia.skytrack.java.protocol.commands;

import java.io.Serializable;

public class ObjectDetailData implements Serializable {

	private static final long serialVersionUID = 981254535279566423L;

	public int objectID;
	public int ObjectGroupID;
	public String ObjectName;
	public int ObjectIconID;
	public String ObjectColor;
	public Float ObjectX;
	public Float ObjectY;
	public int ObjectSize;
	public String ObjectLink;
	public String ObjectGISID;
	public String ObjectGISGrad;
	public String ObjectGISAdresa;
	public String ObjectGISCode;
	public boolean ObjectIsLDC;

	public ObjectDetailData(int ObjectID, int ObjectGroupID, String ObjectName, int ObjectIconID, String ObjectColor, Float ObjectX, Float ObjectY, int ObjectSize, String ObjectLink, String ObjectGISID, String ObjectGISGrad,
			String ObjectGISAdresa, String ObjectGISCode, boolean ObjectIsLDC) {
		// The ObjectID parameter is stored in the field objectID, the only field here that starts
		// lowercase, so readers must use that spelling.
		this.objectID = ObjectID;
		this.ObjectGroupID = ObjectGroupID;
		this.ObjectName = ObjectName;
		this.ObjectIconID = ObjectIconID;
		this.ObjectColor = ObjectColor;
		this.ObjectX = ObjectX;
		this.ObjectY = ObjectY;
		this.ObjectSize = ObjectSize;
		this.ObjectLink = ObjectLink;		
		this.ObjectGISID = ObjectGISID;
		this.ObjectGISGrad = ObjectGISGrad;
		this.ObjectGISAdresa = ObjectGISAdresa;
		this.ObjectGISCode = ObjectGISCode;
		this.ObjectIsLDC = ObjectIsLDC;
	}
}
