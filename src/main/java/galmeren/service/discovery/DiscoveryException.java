/*
 * Checked exception whose only state is the message handed to Exception.
 */
package galmeren.service.discovery;

public class DiscoveryException extends Exception {
    
    public DiscoveryException(String message) {
		super(message);
	}

}
