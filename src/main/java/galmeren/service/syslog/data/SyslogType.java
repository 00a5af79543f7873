/*
 * Plain holder for one message type's name, text, format and field array.
 */
package galmeren.service.syslog.data;

/**
 * Syslog消息类型（msyslog/syslog.xml）：名称、说明、格式标识和字段
 *
 */
public class SyslogType {

	private String name;

	private String text;

	private String format;

	private SyslogField[] fields;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public SyslogField[] getFields() {
		return fields;
	}

	/**
	 * getFields returns the same array reference stored here, so a change made through either side
	 * shows in both.
	 */
	public void setField(SyslogField[] fields) {
		this.fields = fields;
	}
}
