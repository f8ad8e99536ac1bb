package app.util;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

/**
 * Sends log4j's output to one file. activate() replaces the root logger's appenders, so calling
 * it again with another file moves the log there.
 */
public class LogFileConfig {

	private String file;
	private Level level = Level.DEBUG;
	private final Map<String, Level> loggerLevels = new LinkedHashMap<>();

	public void setFile(String file) {
		this.file = file;
	}

	public void setLevel(Level level) {
		this.level = level;
	}

	public void setLoggerLevel(String loggerName, Level level) {
		loggerLevels.put(loggerName, level);
	}

	public void activate() {
		Logger root = Logger.getRootLogger();
		root.removeAllAppenders();
		try {
			root.addAppender(new RollingFileAppender(new PatternLayout("%d - [%p::%c] - %m%n"), file));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		root.setLevel(level);
		for (Map.Entry<String, Level> entry : loggerLevels.entrySet()) {
			Logger.getLogger(entry.getKey()).setLevel(entry.getValue());
		}
	}
}
