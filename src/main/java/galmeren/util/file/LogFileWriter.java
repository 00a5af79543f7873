/*
 * Appends binary records to a file. Values are first encoded into an in-memory buffer and reach
 * the file only when flush runs. length, seek and close each call flush first, so the file size
 * and position they use include any pending bytes.
 */
package galmeren.util.file;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 记录文件的写入者。记录由long、int、字符串（int字节长度加UTF-8字节，null为长度-1）
 * 和单字节字符（如记录结束符"#\n"）组成。写入的数据在flush时写入文件。
 *
 */
public class LogFileWriter {

	private RandomAccessFile file = null;

	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	private DataOutputStream output = new DataOutputStream(buffer);

	/**
	 * 打开文件，文件不存在时创建，写入位置在文件末尾
	 * @param file 记录文件
	 * @throws IOException
	 */
	public LogFileWriter(File file) throws IOException {
		this.file = new RandomAccessFile(file, "rw");
		// Placing the position at the end makes each new writer append to an existing file instead
		// of overwriting it.
		this.file.seek(this.file.length());
	}

	public void writeLong(long value) throws IOException {
		output.writeLong(value);
	}

	public void writeInt(int value) throws IOException {
		output.writeInt(value);
	}

	public void writeString(String value) throws IOException {
		if (value == null) {
			output.writeInt(-1);
			return;
		}
		// A string is stored as its UTF-8 byte count followed by the bytes, so a reader can tell
		// null (count -1) apart from an empty string (count 0).
		byte[] bytes = value.getBytes("UTF-8");
		output.writeInt(bytes.length);
		output.write(bytes);
	}

	/**
	 * 每个字符写为一个字节
	 */
	public void writeChars(String value, int off, int len) throws IOException {
		for (int i = off; i < off + len; i++) {
			output.write(value.charAt(i));
		}
	}

	public void flush() throws IOException {
		if (buffer.size() > 0) {
			file.write(buffer.toByteArray());
			// reset empties the buffer so the same bytes are not written to the file a second
			// time.
			buffer.reset();
		}
	}

	public long length() throws IOException {
		flush();
		return file.length();
	}

	public void seek(long pos) throws IOException {
		flush();
		file.seek(pos);
	}

	public void close() throws IOException {
		try {
			flush();
		} finally {
			file.close();
		}
	}
}
