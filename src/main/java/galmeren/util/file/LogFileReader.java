/*
 * Reads records through an 8192-byte window over a RandomAccessFile. bufferstart, bufferlength and
 * bufferpos together give the logical position, so seek and getFilePointer work on that window.
 * The file is read only when the window is used up.
 */
package galmeren.util.file;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 记录文件的读取者，读取LogFileWriter写入的记录。读到文件末尾时抛出信息为"EOF"的IOException。
 *
 */
public class LogFileReader {

	private RandomAccessFile file = null;

	private byte[] buffer = new byte[8192];

	/** 缓冲区第一个字节在文件中的位置 */
	private long bufferstart = 0;

	private int bufferlength = 0;

	private int bufferpos = 0;

	public LogFileReader(File file) throws IOException {
		this.file = new RandomAccessFile(file, "r");
	}

	private int read() throws IOException {
		if (bufferpos >= bufferlength) {
			// Advancing by the consumed length moves the window to the next unread byte. After a
			// seek outside the window, bufferlength is 0, so the reload starts at the seek target.
			bufferstart += bufferlength;
			bufferpos = 0;
			file.seek(bufferstart);
			bufferlength = file.read(buffer);
			if (bufferlength <= 0) {
				bufferlength = 0;
				throw new IOException("EOF");
			}
		}
		return buffer[bufferpos++] & 0xff;
	}

	public long readLong() throws IOException {
		long value = 0;
		for (int i = 0; i < 8; i++) {
			// Bytes are combined big-endian, most significant first, so 00 00 00 00 00 00 01 00
			// reads as 256.
			value = (value << 8) | read();
		}
		return value;
	}

	public int readInt() throws IOException {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			value = (value << 8) | read();
		}
		return value;
	}

	public String readString() throws IOException {
		int len = readInt();
		// A negative length stands for a null string.
		if (len < 0) {
			return null;
		}
		// A length larger than the bytes left is refused before the array is allocated.
		if (len > length() - getFilePointer()) {
			throw new IOException("EOF");
		}
		byte[] bytes = new byte[len];
		for (int i = 0; i < len; i++) {
			bytes[i] = (byte) read();
		}
		return new String(bytes, "UTF-8");
	}

	/**
	 * 读取记录结束符"#\n"
	 */
	public String readToken() throws IOException {
		char[] token = new char[2];
		readChars(token, 0, 2);
		return new String(token);
	}

	/**
	 * 每个字节读为一个字符
	 */
	public int readChars(char[] chars, int off, int len) throws IOException {
		for (int i = off; i < off + len; i++) {
			chars[i] = (char) read();
		}
		return len;
	}

	/**
	 * 向后跳过n个字节
	 * @return boolean 跳过后仍在文件内返回true，否则不移动并返回false
	 */
	public boolean skip(long n) throws IOException {
		long pos = getFilePointer() + n;
		// Landing exactly on the end counts as outside, so the position is left unchanged.
		if (pos >= length()) {
			return false;
		}
		seek(pos);
		return true;
	}

	public long getFilePointer() {
		return bufferstart + bufferpos;
	}

	public void seek(long pos) throws IOException {
		// A target inside the loaded window, including one just past its last byte, only moves
		// bufferpos.
		if (pos >= bufferstart && pos <= bufferstart + bufferlength) {
			bufferpos = (int) (pos - bufferstart);
		} else {
			bufferstart = pos;
			bufferlength = 0;
			bufferpos = 0;
		}
	}

	public long length() {
		try {
			return file.length();
		} catch (IOException e) {
			return 0;
		}
	}

	public void close() throws IOException {
		file.close();
	}
}
