/*
 * Mutable holder linking an IP address string to a MAC address string on an interface index.
 */
package galmeren.service.discovery;

class ArpEntry
{
	public String ipAddress;
	public String macAddress;
	public int ifIndex;

}
