package hr.draralia.skytrack.java.protocol;

public interface Command {
	public CommandType getType();

	/**
	 * Used to set values to command, they can be anything
	 * 
	 * Its are commands to serialization
	 * 
	 * @param o
	 *            value
	 */
	public void setData(Object o) throws Exception;

	/**
	 * Used to add values to command, they can be anything
	 * 
	 * Its are commands to serialization
	 * 
	 * @param o
	 *            value
	 */
	public void addData(Object o) throws Exception;

	/**
	 * Used to get values return by execute Command run in server side, they can
	 * be anything
	 * 
	 * Its are commands to serialization
	 */
	public Object getData() throws Exception;

}
