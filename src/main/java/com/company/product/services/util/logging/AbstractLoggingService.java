package com.company.product.services.util.logging;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets Log4j 2 up from the product's configuration file and hands out the named loggers (Main,
 * Exception, Dump, DirectConnect, ...) the alerters write to.
 */
public abstract class AbstractLoggingService {

	/**
	 * Initializes Log4j 2 from the file at configPath (relative to the working folder), or from
	 * the class path resource of the same path when there is no such file, and sends what is
	 * written to System.out and System.err to the loggers of the given names.
	 */
	protected static void setupLog4j(String configPath, String stdoutLoggerName, String stderrLoggerName) {
		File file = new File(configPath);
		URI location = null;
		if (file.isFile()) {
			location = file.getAbsoluteFile().toURI();
		} else {
			URL resource = AbstractLoggingService.class.getClassLoader().getResource(configPath);
			if (resource != null) {
				try {
					location = resource.toURI();
				} catch (URISyntaxException e) {
					location = null;
				}
			}
		}
		if (location != null) {
			// Applies the file also when Log4j was already started with its default set-up.
			LoggerContext context = (LoggerContext) LogManager.getContext(false);
			context.setConfigLocation(location);
		}
		final PrintStream originalErr = System.err;
		System.setOut(new PrintStream(new LineLoggingStream(stdoutLoggerName, Level.INFO), true, StandardCharsets.UTF_8));
		System.setErr(new PrintStream(new LineLoggingStream(stderrLoggerName, Level.ERROR, originalErr), true, StandardCharsets.UTF_8));
	}

	public static Logger getLoggerByName(String name) {
		return LoggerFactory.getLogger(name);
	}

	/**
	 * An output stream that writes each line it receives as one log event.
	 */
	private static final class LineLoggingStream extends OutputStream {

		private final org.apache.logging.log4j.Logger logger;
		private final Level level;
		private final PrintStream fallback;
		private final StringBuilder line = new StringBuilder();
		private final java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();

		LineLoggingStream(String loggerName, Level level) {
			this(loggerName, level, null);
		}

		LineLoggingStream(String loggerName, Level level, PrintStream fallback) {
			this.logger = LogManager.getLogger(loggerName);
			this.level = level;
			this.fallback = fallback;
		}

		@Override
		public synchronized void write(int b) {
			if (b == '\n') {
				flushLine();
			} else if (b != '\r') {
				bytes.write(b);
			}
		}

		@Override
		public synchronized void flush() {
			if (bytes.size() > 0) {
				flushLine();
			}
		}

		private void flushLine() {
			line.setLength(0);
			line.append(bytes.toString(StandardCharsets.UTF_8));
			bytes.reset();
			try {
				logger.log(level, line.toString());
			} catch (RuntimeException e) {
				if (fallback != null) {
					fallback.println(line);
				}
			}
		}
	}
}
