/*
 * Drives the plugin's store actions through execute on a started host: records appended in two
 * calls must survive stopping and starting the store helper, come back as a JSON array and as one
 * JSON object per line, and be gone after a drop.
 */
package com.norratia.cordova.plugin;

import static org.junit.Assert.assertEquals;

import com.norratia.cordova.plugin.db.LocalDBHelper;

import org.apache.cordova.PluginResult.Status;
import org.junit.Test;

public class LocalStoreTest extends HostTest {

	@Test
	public void appendsReadsAndDropsRecordsThatOutliveARestart() throws Exception {
		startHost();
		exec("dbAppendRecords", "[\"logs\",[{\"a\":1},{\"a\":2}]]").assertStatus(Status.OK);
		exec("dbAppendRecords", "[\"logs\",[{\"a\":3}]]").assertStatus(Status.OK);
		LocalDBHelper.getLocalDBHelper().stop();
		LocalDBHelper.getLocalDBHelper().start();

		assertEquals("[{\"a\":1},{\"a\":2},{\"a\":3}]", exec("dbGetAllRecords", "[\"logs\"]").await().getMessage());
		assertEquals("{\"a\":1}\n{\"a\":2}\n{\"a\":3}\n", exec("dbReadFile", "[\"logs\"]").await().getStrMessage());
		exec("dbDrop", "[\"logs\"]").assertStatus(Status.OK);
		assertEquals("[]", exec("dbGetAllRecords", "[\"logs\"]").await().getMessage());
		// An empty collection name is answered with an error.
		exec("dbGetAllRecords", "[\"\"]").assertStatus(Status.ERROR);
	}
}
