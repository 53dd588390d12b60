/*
 * Checks that LoggerTool.logInit(path) applies the log4j properties file at that path. The test
 * writes a config whose root logger keeps ERROR and above, sends it to a temp file, logs one info
 * and one error line through LoggerTool.m_logger, and reads the file back.
 */
package com.dorleLor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class LoggerToolTest {

	@Test
	public void logInitAppliesTheFileAtThatPath() throws Exception {
		File log = File.createTempFile("logger", ".log");
		File conf = File.createTempFile("log4j", ".properties");
		// The layout %p %m%n writes the level, a space and the message, so the error line appears
		// as "ERROR an error line". Backslashes become slashes because a backslash is an escape
		// character in a properties file.
		String settings = "log4j.rootLogger=ERROR, file\n"
				+ "log4j.appender.file=org.apache.log4j.FileAppender\n"
				+ "log4j.appender.file.File=" + log.getAbsolutePath().replace("\\", "/") + "\n"
				+ "log4j.appender.file.layout=org.apache.log4j.PatternLayout\n"
				+ "log4j.appender.file.layout.ConversionPattern=%p %m%n\n";
		Files.write(conf.toPath(), settings.getBytes(StandardCharsets.UTF_8));
		try {
			LoggerTool.logInit(conf.getAbsolutePath());
			LoggerTool.m_logger.info("an info line");
			LoggerTool.m_logger.error("an error line");
			String written = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
			assertTrue(written.contains("ERROR an error line"));
			assertFalse(written.contains("an info line"));
		} finally {
			// This sits in finally, so the no-argument logInit runs even when an assertion fails.
			LoggerTool.logInit();
		}
	}
}
