/*
 * Writes syslog record files with LogFileWriter's behaviour unchanged; only the class name
 * differs.
 */
package galmeren.service.syslog.util;

import galmeren.util.file.LogFileWriter;

import java.io.File;
import java.io.IOException;

/**
 * Syslog记录文件的写入者，格式同LogFileWriter
 *
 */
public class SyslogWriter extends LogFileWriter {

	public SyslogWriter(File file) throws IOException {
		super(file);
	}
}
