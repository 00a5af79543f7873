/*
 * Turns one raw syslog line into a SyslogObject. parse reads the numeric priority between the
 * first '<' and '>'. If the next 16 characters have the layout "MMM dd HH:mm:ss ", it takes the
 * timestamp from them with the current year added; otherwise it uses the current clock. It then
 * splits an optional "name[pid]: " or "name: " tag off the message text. A missing or non-numeric
 * priority yields null, and getInstance builds a new instance, with its own SimpleDateFormat
 * objects, on each call.
 */
package galmeren.service.syslog.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Logger;

public class SyslogParse {
    private static Logger logger = Logger.getLogger(SyslogParse.class.getName());

    private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd HH:mm:ss");

    private SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy MMM dd HH:mm:ss", Locale.ENGLISH);

    public static SyslogParse getInstance() {
	return new SyslogParse();
    }

    public String format(Date date) throws IllegalArgumentException {
	return dateFormat.format(date);
    }

    public SyslogObject parse(String message, String host) {

	int lbIdx = message.indexOf('<');
	int rbIdx = message.indexOf('>');

	// Rejects a missing bracket, '>' before '<', and an empty priority: for "<>" lbIdx is 0 and
	// rbIdx is 1, so 0 >= 0 returns null.
	if (lbIdx < 0 || rbIdx < 0 || lbIdx >= rbIdx - 1) {
	    if (logger.isDebugEnabled()) {
		logger.debug("Bad message: " + message);
	    }
	    return null;
	}

	int priCode = 0;

	String priStr = message.substring(lbIdx + 1, rbIdx);
	try {
	    priCode = Integer.parseInt(priStr);
	} catch (NumberFormatException ex) {
	    if (logger.isDebugEnabled()) {
		logger.debug("Bad priority code: " + priStr);
	    }
	    return null;
	}

	int facility = SyslogDefines.extractFacility(priCode);
	int priority = SyslogDefines.extractPriority(priCode);

	message = message.substring(rbIdx + 1).trim();

	boolean stdMsg = true;

	// The layout check reads up to index 15, so shorter text cannot hold a timestamp; in "Oct 11
	// 22:14:15 host" the spaces sit at 3, 6 and 15 and the colons at 9 and 12.
	if (message.length() < 16) {
	    stdMsg = false;
	} else {
	    if (message.charAt(3) != ' ' || message.charAt(6) != ' '
		    || message.charAt(9) != ':' || message.charAt(12) != ':'
		    || message.charAt(15) != ' ') {
		stdMsg = false;
	    }
	}

	long timestamp;
	if (!stdMsg) {
	    timestamp = System.currentTimeMillis();
	} else {
	    try {
		// The header timestamp has no year, so the current year is prepended before parsing with
		// the English-locale pattern.
		timestamp = yearFormat.parse(Calendar.getInstance().get(Calendar.YEAR)
			+ " " + message.substring(0, 15)).getTime();
	    } catch (ParseException ex) {
		timestamp = System.currentTimeMillis();
		if (logger.isDebugEnabled()) {
		    logger.debug("Date format error." + priStr);
		}
	    }

	    // Drops the 15 timestamp characters and the space after them, for well-formed and
	    // unparsable timestamps alike.
	    message = message.substring(16);
	}

	lbIdx = message.indexOf('[');
	rbIdx = message.indexOf(']');
	int colonIdx = message.indexOf(':');
	int spaceIdx = message.indexOf(' ');
	int processId = 0;
	String processName = "";

	String processIdStr = "";
	// The tag must be followed directly by ": ", and the first space must come after the colon.
	// For "sshd[123]: text" the indexes are 4, 8, 9 and 10, giving name "sshd", pid "123" and
	// message "text".
	if (lbIdx >= 0 && lbIdx < (rbIdx - 1) && colonIdx == (rbIdx + 1)
		&& spaceIdx == (colonIdx + 1)) {
	    processName = message.substring(0, lbIdx);
	    processIdStr = message.substring(lbIdx + 1, rbIdx);
	    message = message.substring(colonIdx + 2);
	    try {
		processId = Integer.parseInt(processIdStr);
	    } catch (NumberFormatException ex) {
		if (logger.isDebugEnabled()) {
		    logger.debug("Bad process id: " + processIdStr);
		}
		// A non-numeric pid keeps the process name and message split but records pid 0.
		processId = 0;
	    }
	} else if (lbIdx < 0 && rbIdx < 0 && colonIdx > 0
		&& spaceIdx == (colonIdx + 1)) {
	    // For "cron: job" colonIdx is 4, giving name "cron" and message "job"; colonIdx > 0 rules
	    // out an empty name.
	    processName = message.substring(0, colonIdx);
	    message = message.substring(colonIdx + 2);
	}
	
	SyslogObject logOb = new SyslogObject(facility, priority,
			timestamp, host , processName, message);

	return logOb;
    }
}
