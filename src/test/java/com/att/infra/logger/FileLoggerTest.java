/*
 * Checks that once a file logger is added, a warning logged through LogWrapper appears in
 * logs/encore.log under the app's files directory.
 */
package com.att.infra.logger;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.att.infra.utils.LogWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileLoggerTest {

	@Test
	public void entriesAreWrittenToTheLogFileOnceTheFileLoggerIsAdded() throws Exception {
		Application app = RuntimeEnvironment.getApplication();

		LogWrapper.addFileLogger(app);
		LogWrapper.w("Sync", "disk nearly full");

		// The file is read right after the call, so the entry has to be on disk by the time w
		// returns.
		String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "logs/encore.log").toPath()), StandardCharsets.UTF_8);
		// The log text is the failure message, so a failing run shows what was written.
		assertTrue(log, log.contains("W/Sync: ") && log.contains("disk nearly full"));
	}
}
