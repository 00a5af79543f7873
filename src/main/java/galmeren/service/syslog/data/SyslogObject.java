/*
 * Holds one syslog message in public fields and offers size estimates, a semicolon-joined text
 * form and a clone whose strings are fresh copies.
 */
package galmeren.service.syslog.data;

/**
 * SyslogObject hold syslog message fields. 
 */
public class SyslogObject implements Cloneable {

	public int facility;

	public int priority;

	public long timestamp;

	public String host;

	public String program;

	public String message;

	public SyslogObject() {
		facility = 0;
		priority = 0;
		timestamp = System.currentTimeMillis();
		host = null;
		program = null;
		message = null;
	}

	public SyslogObject(int facility, int priority, long timestamp, String host,
			String program, String message) {
		this.facility = facility;
		this.priority = priority;
		this.timestamp = timestamp;
		this.host = host;
		this.program = program;
		this.message = message;
	}

	/**
	 * Counts 8 bytes for the timestamp and 4 for each int, plus the character counts of the three
	 * strings, so all three must be non-null. saveLength adds a further 8.
	 */
	public int length() {
		return 8 + 4 + 4 + host.length() + program.length() + message.length();
	}

	public int saveLength() {
		return 8 + 4 + 4 + 8 + host.length() + program.length()
				+ message.length();
	}

	/**
	 * Field order is timestamp;host;facility;priority;program;message, for example
	 * "1000;h;1;6;p;msg".
	 */
	public String toString() {
		StringBuffer log = new StringBuffer();
		log.append(timestamp + ";");
		log.append(host + ";");
		log.append(facility + ";");
		log.append(priority + ";");
		log.append(program + ";");
		log.append(message);

		return log.toString();
	}
	
	public Object clone(){
		SyslogObject cObj = null;
	    try{ 
	        cObj=(SyslogObject)super.clone();    
	    }catch(CloneNotSupportedException e) { 
	    	cObj = new SyslogObject();
	    }
	    // Each string is copied into a new String, and a null field throws NullPointerException
	    // here.
	    cObj.message = new String(this.message);
	    cObj.host = new String(this.host);
	    // Needed when the fallback constructor ran, since that constructor sets the timestamp to
	    // the current time.
	    cObj.timestamp = timestamp;
	    cObj.program = new String(this.program);
	    return cObj; 
	}
}
