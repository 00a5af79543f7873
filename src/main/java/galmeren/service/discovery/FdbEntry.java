/*
 * Mutable holder of a MAC address string, an interface index and an integer status value.
 */
package galmeren.service.discovery;

class FdbEntry
{
	public String macAddress;
	public int ifIndex;
	public int fdbStatus;
}
