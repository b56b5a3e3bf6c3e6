/*
 * Logs one debug line and one error line through Logger, then reads the current file as UTF-8 and
 * looks for each line in its written form: the severity padded to a fixed width, then the tag,
 * then the message.
 */
package com.dorvano.logs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * X8, log capture: every line the app logs, debug ones included, goes with its severity and tag
 * to the current day's file, the one the kicked customer uploads.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggerFileTest {
    @Test
    public void linesGoToTheCurrentFileWithSeverityAndTag() throws Exception {
        Logger.logDebug(LoggerFileTest.class, "first line");
        Logger.logError("Uploader", "second line", new IllegalStateException("cause"));

        File file = Logger.getCurrentFile();
        assertNotNull(file);
        // The current file must sit directly in the default log directory for Logger's context.
        assertTrue(file.getParentFile().equals(Logger.getDefaultDirectory(Logger.getContext())));
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // A class tag is written as the class's simple name.
        assertTrue(text, text.contains("Debug    - LoggerFileTest: first line"));
        assertTrue(text, text.contains("Error    - Uploader: second line"));
    }
}
