/*
 * Carries a list of ObjectDetailData under the OBJECT_DETAIL type. addData appends one entry, and
 * setData replaces the whole list.
 */
package hr.draralia.skytrack.java.protocol.commands;

import hr.draralia.skytrack.java.protocol.Command;
import hr.draralia.skytrack.java.protocol.CommandType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CommandObjectDetail implements Command, Serializable {
	
	private static final long serialVersionUID = 1196395961576991070L;

	private List<ObjectDetailData> data = new ArrayList<ObjectDetailData>();

	@Override
	public CommandType getType() {
		return CommandType.OBJECT_DETAIL;
	}

	@Override
	public Object getData() throws Exception {
		return this.data;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setData(Object data) throws Exception {
		// Replaces, not merges: entries added earlier through addData are dropped.
		this.data = (List<ObjectDetailData>)data;		
	}

	@Override
	public void addData(Object item) throws Exception {
		this.data.add((ObjectDetailData)item);
	}	
}
