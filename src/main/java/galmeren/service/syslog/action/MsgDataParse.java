/*
 * Splits raw syslog message text into field values using configured message types. Each type has
 * an optional marker string and ordered fields delimited by prefix and postfix strings. Types are
 * tried in list order and the first match wins, and parseForInsertSQL turns that match into a
 * parameterised INSERT for the type's table. parseFast is a separate token-based splitter that
 * does not use the types.
 */
package galmeren.service.syslog.action;

import galmeren.service.syslog.data.SyslogField;
import galmeren.service.syslog.data.SyslogObject;
import galmeren.service.syslog.data.SyslogType;
import galmeren.service.syslog.server.SyslogConfig;

import java.util.ArrayList;
import java.util.Iterator;

public class MsgDataParse {

	private ArrayList syslogtypes = null;

	private static MsgDataParse parse = null;

	public MsgDataParse(ArrayList syslogtypes) {
		this.syslogtypes = syslogtypes;
	}

	public MsgDataParse() {
		syslogtypes = SyslogConfig.getSyslogType();
	}
	
	public static MsgDataParse getMsgDataParse(){
		if(parse == null)
			parse = new MsgDataParse();
		return parse;
	}

	/**
	 * 生成消息类型表的插入语句：所有的值都是参数（?），按顺序放入params，由PreparedStatement设置
	 */
	public String parseForInsertSQL(SyslogObject syslogob, ArrayList params) {
		Iterator isyslogtypes = syslogtypes.iterator();
		while (isyslogtypes.hasNext()) {
			SyslogType type = (SyslogType) isyslogtypes.next();
			String parsemsg[] = parse(syslogob.message, type);
			if (parsemsg != null) {
				StringBuffer insertsql = new StringBuffer();
				insertsql.append("INSERT INTO ");
				insertsql.append(type.getName() + " (");
				insertsql.append("facility,");
				insertsql.append("priority,");
				insertsql.append("timestamp,");
				insertsql.append("host,");
				insertsql.append("program,");
				// Every value but the last gets a column only if it is non-null, and the last
				// field's column always closes the list. For a type T with fields a and b the SQL
				// is INSERT INTO T (facility,priority,timestamp,host,program,a,b) VALUES
				// (?,?,?,?,?,?,?).
				int i = 0;
				for(i=0; i<parsemsg.length - 1; i++){
					if(parsemsg[i] != null)
						insertsql.append(type.getFields()[i].getName() + ",");
				}
				insertsql.append(type.getFields()[i].getName() + ") VALUES (");
				insertsql.append("?,?,?,?,?,");
				// params must follow the placeholder order: the five header values first, then the
				// field values.
				params.add(new Integer(syslogob.facility));
				params.add(new Integer(syslogob.priority));
				params.add(new Long(syslogob.timestamp));
				params.add(syslogob.host);
				params.add(syslogob.program);
				i = 0;
				for(i=0; i<parsemsg.length - 1; i++){
					if(parsemsg[i] != null){
						insertsql.append("?,");
						params.add(parsemsg[i]);
					}
				}
				insertsql.append("?)");
				params.add(parsemsg[i]);
				return insertsql.toString();
			}
		}
		return null;
	}

	public String[] parse(String msg) {
		Iterator isyslogtypes = syslogtypes.iterator();
		while (isyslogtypes.hasNext()) {
			SyslogType type = (SyslogType) isyslogtypes.next();
			String[] parsemsg = parse(msg, type);
			if (parsemsg != null) {
				return parsemsg;
			}
		}
		return null;
	}

	public String[] parseFast(String msg, String[] tokens) {
		// Each value is the text between the end of one token and the start of the next, and the
		// last value runs to the end of msg. A trimmed value that starts with a double quote loses
		// its first and last characters. For msg a=1 b="x" with tokens a= and ' b=' the result is
		// 1 and x.
		int start = findToken(msg, tokens[0], 0);
		int end = start;
		if(start == -1) return null;
		String values[] = new String[tokens.length];
		for(int i=1; i<tokens.length; i++){
			start = end + tokens[i - 1].length();
			end = findToken(msg,tokens[i],start);
			if(end == -1) return null;
			values[i-1] = msg.substring(start, end).trim();
			if(values[i-1].startsWith("\"")){
				values[i-1] = values[i-1].substring(1, values[i-1].length() - 1);
			}
			if(i == tokens.length - 1){
				start = end + tokens[i].length();
				values[i] = msg.substring(start, msg.length()).trim();
				if(values[i].startsWith("\"")){
					values[i] = values[i].substring(1, values[i].length() - 1);
				}
			}
		}
		return values;
	}
	
	/**
	 * Searches left to right from start and returns the index of the first occurrence, or -1 once
	 * a partial match reaches the end of msg. An empty token matches at start.
	 */
	private int findToken(String msg, String token, int start){
		int length = token.length();
		int span = start;
		int ismatch = 0;
		do {
			ismatch = 1;
			for(int j=0; j<length; j++){
				if(span >= msg.length()){
					ismatch = -1;
					break;
				}
				if(msg.charAt(span) != token.charAt(j)) {
					ismatch = 0;
					// 从这次比较的开始位置的下一个字符重新比较
					span = span - j + 1;
					break;
				}
				span ++;
			}
			if(ismatch == -1) return -1;
		} while(ismatch != 1);

		return span - length;
	}

	public String[] parse(String msg, SyslogType syslogtype) {
		// An empty format accepts any message; otherwise the format text must occur somewhere in
		// msg.
		if (!syslogtype.getFormat().equals("")
				&& msg.indexOf(syslogtype.getFormat()) == -1)
			return null;
		int start = 0, end = 0;
		String values[] = new String[syslogtype.getFields().length];
		for (int i = 0; i < values.length; i++) {
			SyslogField field = syslogtype.getFields()[i];
			// Each prefix is searched from just after the previous prefix, so fields must appear
			// in their configured order. An empty postfix takes the rest of the message.
			start = msg.indexOf(field.getPrefix(), start);
			if (start == -1)
				return null;
			start += field.getPrefix().length();
			if(field.getPostfix().equals("")){
				end = msg.length();
			}else{
				end = msg.indexOf(field.getPostfix(), start);
			}
			if (end == -1) {
				return null;
			}
			values[i] = msg.substring(start, end).trim();
		}
		return values;
	}
}
