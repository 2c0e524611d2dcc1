/*
 * Creates and opens the app's local SQLite database through SQLiteOpenHelper, which calls onCreate
 * when the database file does not exist yet and onUpgrade when the stored version is below
 * DATABASE_VERSION. onCreate builds all nine tables and fills postavke with default settings,
 * including the server connection values held in the constants. onUpgrade only adds the cargroups
 * table to databases created at version 1.
 */
package hr.draralia.skytrack.pm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database operations.
 */

public class DatabaseOP extends SQLiteOpenHelper {
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, while new
	 * installs get the current schema straight from onCreate.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "data.db";
	private static final String SERVER = "10.192.192.116";
	private static final String USERNAME = "test";
	private static final String PASSWORD = "test";
	/**
	 * Table definitions used by onCreate; square brackets quote identifiers in SQLite. A schema
	 * change here reaches existing installs only through onUpgrade, since onCreate never runs
	 * again for them.
	 */
	private static final String TABLE_CREATE_POSTAVKE = "CREATE TABLE [postavke] ([Name] VARCHAR(255)  NULL,[Valuation] VARCHAR(255)  NULL);", TABLE_CREATE_BUTTON = "CREATE TABLE [button] ([CarID] INTEGER  NULL,[ButtonTime] TIMESTAMP  NULL,[Button] BIGINT  NULL,[ButtonLogin] VARCHAR(1)  NULL);", TABLE_CREATE_CARS = "CREATE TABLE [cars] ([CarID] INTEGER  UNIQUE NULL,[CarGroupID] INTEGER  NULL,[CarName] NVARCHAR(255)  NULL,[MoveX] FLOAT  NULL,[MoveY] FLOAT  NULL,[MoveSpeed] INTEGER  NULL,[MoveAngle] INTEGER  NULL,[CarActive] INTEGER  NULL,[MoveTime] TIMESTAMP  NULL,[CarVisible] INTEGER DEFAULT '1' NULL,[CarTypeID] INTEGER  NULL,[CarIconID] INTEGER  NULL);", TABLE_CREATE_CAR_SENSORS = "CREATE TABLE [carsensors] ([CarID] INTEGER  NULL,[SensorID] INTEGER  NULL,[SensorPlace] INTEGER  NULL,[SensorType] VARCHAR(1)  NULL,[SensorName] NVARCHAR(128)  NULL);", TABLE_CREATE_DBGROUPS = "CREATE TABLE [dbgroups] ([DBGroupID] INTEGER  NOT NULL PRIMARY KEY,[DBGroupName] NVARCHAR(255)  NULL,[ParentID] INTEGER  NULL,[DBType] VARCHAR(1)  NULL);", TABLE_CREATE_MOVE = "CREATE TABLE [move] ([CarID] INTEGER  NULL,[MoveTime] TIMESTAMP  NULL,[MoveX] FLOAT  NULL,[MoveY] FLOAT  NULL,[MoveSpeed] INTEGER  NULL);", TABLE_CREATE_OBJECTS = "CREATE TABLE [objects] ([ObjectID] INTEGER  NOT NULL PRIMARY KEY,[ObjectGroupID] INTEGER  NULL,[ObjectName] NVARCHAR(255)  NULL,[ObjectIconID] INTEGER  NULL,[ObjectX] FLOAT  NULL,[ObjectY] FLOAT  NULL,[ObjectSize] INTEGER  NULL,[ObjectIsLDC] VARCHAR(1)  NULL, ObjectGISGrad NVARCHAR(255) DEFAULT '' NULL, ObjectGISAdresa NVARCHAR(255) DEFAULT '' NULL);", TABLE_CREATE_TEMPERATURE = "CREATE TABLE [temperature] ([CarID] INTEGER  NULL,[SensorID] INTEGER  NULL,[TempTime] TIMESTAMP  NULL,[TempValue] FLOAT  NULL);",
			TABLE_CREATE_CARGROUP_VISIBLE="CREATE TABLE [cargroups] ([DBGroupID] INTEGER  NOT NULL PRIMARY KEY,[Visible] INTEGER  NULL);";

	/**
	 * The null cursor factory selects default cursors. SQLiteOpenHelper opens the file only on the
	 * first getReadableDatabase or getWritableDatabase call.
	 */
	DatabaseOP(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	@Override	
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TABLE_CREATE_POSTAVKE);
		db.execSQL(TABLE_CREATE_BUTTON);
		db.execSQL(TABLE_CREATE_CARS);
		db.execSQL(TABLE_CREATE_CAR_SENSORS);
		db.execSQL(TABLE_CREATE_DBGROUPS);
		db.execSQL(TABLE_CREATE_MOVE);
		db.execSQL(TABLE_CREATE_OBJECTS);
		db.execSQL(TABLE_CREATE_TEMPERATURE);
		// cargroups is created here as well, so a new version-2 database matches one upgraded from
		// version 1. The seed loop below splits one string on ';', and String.split drops the
		// trailing empty piece, so exactly 14 INSERTs run. A ';' or quote in any concatenated
		// constant would break the statements.
		db.execSQL(TABLE_CREATE_CARGROUP_VISIBLE);
		// Default settings rows for postavke as Name/Valuation pairs, all stored as text, for
		// example port '20010' and zoom '15'. execSQL runs one statement a call, so they go one by one.
		for (String insert : ("INSERT INTO postavke VALUES('lastSearchvalue','');" + "INSERT INTO postavke VALUES('PasswordCripted','0');"
				+ "INSERT INTO postavke VALUES('ServerAdressIP','" + SERVER + "');" + "INSERT INTO postavke VALUES('ServerPort','20010');"
				+ "INSERT INTO postavke VALUES('ServerUsername','" + USERNAME + "');" + "INSERT INTO postavke VALUES('ServerPassword','" + PASSWORD + "');"
				+ "INSERT INTO postavke VALUES('MinimunStopTime','90');" + "INSERT INTO postavke VALUES('RefreshTrip','0');" + "INSERT INTO postavke VALUES('RefreshAllCars','1');"
				+ "INSERT INTO postavke VALUES('RefreshDriverButtons','1');" + "INSERT INTO postavke VALUES('SearchAutoShowOnMap','1');"
				+ "INSERT INTO postavke VALUES('UseTemperatureInfo','1');" + "INSERT INTO postavke VALUES('MainMapZoom','15');"
				+ "INSERT INTO postavke VALUES('SelectedCarID','1000022');").split(";"))
			db.execSQL(insert);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any oldVersion other than 1 leaves the schema as it is.
		if(oldVersion==1)db.execSQL(TABLE_CREATE_CARGROUP_VISIBLE);
	}
}
