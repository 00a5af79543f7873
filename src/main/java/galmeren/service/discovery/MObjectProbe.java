/*
 * Contract pairing a discovery call on an IP and environment map with an MObject getter.
 */
package galmeren.service.discovery;

import galmeren.common.MObject;

import java.util.Map;

public interface MObjectProbe
{
	public int discovery(String ip,Map environment);
	public MObject getMObject();
}
