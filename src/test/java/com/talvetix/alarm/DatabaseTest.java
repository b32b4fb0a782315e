package com.talvetix.alarm;

import static org.junit.Assert.assertEquals;

import android.database.SQLException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	Database db;

	@Before
	public void setUp() {
		db = new Database(RuntimeEnvironment.getApplication()).open();
	}

	@After
	public void tearDown() {
		db.close();
	}

	@Test(expected = SQLException.class)
	public void missingSettingThrows() {
		db.fetchSetting("alarmTime");
	}

	@Test
	public void createThenUpdate() {
		db.createSetting("alarmTime", "0630");
		db.createSetting("alarmOnOff", "0");
		assertEquals("0630", db.fetchSetting("alarmTime"));

		db.updateSetting("alarmTime", "0745");
		assertEquals("0745", db.fetchSetting("alarmTime"));
		assertEquals("0", db.fetchSetting("alarmOnOff"));
	}
}
