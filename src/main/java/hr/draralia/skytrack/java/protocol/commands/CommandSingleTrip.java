/*
 * Decodes a car's trip from packed binary records into MoveData entries inside a CarTripData. Each
 * record is 20 bytes in ByteBuffer's default big-endian order: an 8-byte long time, two 4-byte
 * floats and a 4-byte int speed. The car ID must be set through the constructor before decoding,
 * since every record is stamped with it; the no-argument constructor leaves it 0.
 */
package hr.draralia.skytrack.java.protocol.commands;

import hr.draralia.skytrack.java.protocol.Command;
import hr.draralia.skytrack.java.protocol.CommandType;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class CommandSingleTrip implements Command, Serializable {

	private static final long serialVersionUID = 1L;

	private CarTripData carTripData = new CarTripData();
	
	public CommandSingleTrip() {
	}

	public CommandSingleTrip(int CarID) throws Exception {
		this.carTripData.CarID = CarID;
	}

	@Override
	public CommandType getType() {
		return CommandType.CAR_SINGLE_TRIP;
	}

	@Override
	public Object getData() throws Exception {
		return this.carTripData;
	}

	@Override
	public void setData(Object data) throws Exception {
		// Rewinding reads from position 0 up to the limit, so a 40-byte buffer yields two
		// MoveData. A length that is not a multiple of 20 throws BufferUnderflowException partway,
		// after the whole records before it are already added.
		ByteBuffer bb = (ByteBuffer)data;
		bb.rewind();
		// each record: time (long), x (float), y (float), speed (int)
		while (bb.hasRemaining()) {
			MoveData md = new MoveData();
			md.CarID = this.carTripData.CarID;						
			md.Time = bb.getLong();						
			md.X = bb.getFloat();				
			md.Y = bb.getFloat();
			md.Speed = bb.getInt();
			this.carTripData.MoveData.add(md);
		}		
	}
	
	@Override
	public void addData(Object item) throws Exception {
		// Copies the byte array into a new buffer and decodes it the same way, appending to any
		// records decoded earlier.
		byte[] b = (byte[]) item;
		ByteBuffer bb = ByteBuffer.allocate(b.length);
		bb.rewind();
		bb.put(b);
		bb.rewind();
		while (bb.hasRemaining()) {
			MoveData md = new MoveData();
			md.CarID = this.carTripData.CarID;						
			md.Time = bb.getLong();						
			md.X = bb.getFloat();				
			md.Y = bb.getFloat();
			md.Speed = bb.getInt();
			this.carTripData.MoveData.add(md);
		}
	}
}
