/*
 * Checked exception that carries only a message; SnmpAdaptor operations declare it.
 */
package galmeren.protocol.snmp;

import java.io.Serializable;

public class SnmpException extends Exception implements Serializable{

	public SnmpException(String errorMsg) {
		super(errorMsg);
	}

}
