/*
 * Checks DatabaseOP under Robolectric on the app's own database. A first open must build the
 * schema and the default settings at version 2, and a version 1 file must be upgraded in place.
 */
package hr.draralia.skytrack.pm;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseOPTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void firstOpenMakesSchemaAndDefaultSettings() {
		SQLiteDatabase db = new DatabaseOP(context).getWritableDatabase();
		// android_metadata is left out because Android adds that table to every database itself.
		assertEquals("9", Fixture.value("select count(*) from sqlite_master where type='table' and name<>'android_metadata'"));
		assertEquals("14", Fixture.value("select count(*) from postavke"));
		assertEquals("20010", Fixture.value("select Valuation from postavke where Name='ServerPort'"));
		assertEquals(2, db.getVersion());
	}

	@Test
	public void versionOneFileGetsVisibleGroupsTable() {
		// Writes a version 1 file as data.db, the name the helper is expected to open, so
		// getWritableDatabase takes the upgrade path instead of a fresh create.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("data.db"), null);
		old.execSQL("CREATE TABLE [dbgroups] ([DBGroupID] INTEGER NOT NULL PRIMARY KEY,[DBGroupName] NVARCHAR(255) NULL,[ParentID] INTEGER NULL,[DBType] VARCHAR(1) NULL);");
		old.execSQL("INSERT INTO dbgroups VALUES (7,'Zagreb',0,'C')");
		old.setVersion(1);
		old.close();
		SQLiteDatabase db = new DatabaseOP(context).getWritableDatabase();
		assertEquals(2, db.getVersion());
		// The upgrade must add cargroups empty and keep the rows already in dbgroups.
		assertEquals("0", Fixture.value("select count(*) from cargroups"));
		assertEquals("Zagreb", Fixture.value("select DBGroupName from dbgroups where DBGroupID=7"));
	}
}
