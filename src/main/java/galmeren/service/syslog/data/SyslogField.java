/*
 * Exposes the name, type, prefix and postfix that StatFormat parses from a field pattern,
 * returning the type as a char.
 */
package galmeren.service.syslog.data;

/**
 * Syslog消息类型的字段，格式同StatFormat："前缀%类型(长度)名称%后缀"
 *
 */
public class SyslogField extends StatFormat {

	public SyslogField(String text) {
		super(text);
	}

	public String getName() {
		return name;
	}

	public char getType() {
		return (char) type;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getPostfix() {
		return postfix;
	}
}
