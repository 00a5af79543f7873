/*
 * Reads syslog record files with LogFileReader's behaviour unchanged; only the class name differs.
 */
package galmeren.service.syslog.util;

import galmeren.util.file.LogFileReader;

import java.io.File;
import java.io.IOException;

/**
 * Syslog记录文件的读取者，格式同LogFileReader
 *
 */
public class SyslogReader extends LogFileReader {

	public SyslogReader(File file) throws IOException {
		super(file);
	}
}
