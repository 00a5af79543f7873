/*
 * Mutable holder pairing an IP address string and mask string with an integer interface index.
 */
package galmeren.service.discovery;

class AddressEntry
{
	public String ipAddress;
	public int ifIndex;
	public String ipMask;
}
