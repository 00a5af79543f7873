/*
 * Holds one JDOM document, filled either by parsing a file with SAXBuilder or by creating a new
 * root element, and writes it back out.
 */
package galmeren.util.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * XML文件读写工具
 *
 */
public class XmlTool {

	private Document document = null;

	/**
	 * 读取XML文件
	 * @param path 文件路径
	 * @return boolean 文件不能读取时返回false
	 * @throws JDOMException 文件格式错误
	 */
	public boolean read(String path) throws JDOMException {
		File file = new File(path);
		// A missing path or a directory returns false without touching the current document.
		if (!file.isFile()) {
			return false;
		}
		try {
			document = new SAXBuilder().build(file);
		} catch (IOException e) {
			// I/O failures return false, while malformed XML propagates as JDOMException.
			return false;
		}
		return true;
	}

	/**
	 * 获取根元素
	 * @return Element
	 */
	public Element getRootElement() {
		// Null until read succeeds or createDocument is called.
		if (document == null) {
			return null;
		}
		return document.getRootElement();
	}

	/**
	 * 创建新文档
	 * @param rootName 根元素名称
	 */
	public void createDocument(String rootName) {
		document = new Document(new Element(rootName));
	}

	/**
	 * 以UTF-8编码写入XML文件
	 * @param path 文件路径
	 * @throws IOException
	 */
	public void write(String path) throws IOException {
		XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat()
				.setEncoding("UTF-8"));
		OutputStream out = new FileOutputStream(path);
		try {
			outputter.output(document, out);
		} finally {
			// The stream is closed even when output fails, so the file is not left open.
			out.close();
		}
	}
}
