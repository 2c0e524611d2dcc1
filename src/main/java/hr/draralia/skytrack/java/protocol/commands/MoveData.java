/*
 * One decoded trip point: car ID, time, X, Y and integer speed. It is filled either through the
 * full constructor or field by field after the empty one.
 */
package hr.draralia.skytrack.java.protocol.commands;

public class MoveData {
	
	public int CarID	= 0;
	public long Time 	= 0L;
	public float X 		= 0.0f;
	public float Y		= 0.0f;
	public int Speed	= 0;
	
	public MoveData(int CarID, long Time, float X, float Y, int Speed) {
		this.CarID	= CarID;
		this.Time 	= Time;
		this.X 		= X;
		this.Y		= Y;
		this.Speed	= Speed;				
	}
	
	public MoveData() {
		
	}
}
