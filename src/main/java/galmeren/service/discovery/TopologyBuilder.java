package galmeren.service.discovery;

import galmeren.common.MObject;

import java.util.List;

/**
 * 
 * Provide interface for building topology.
 *
 */
public interface TopologyBuilder {
	
	/**
	 * Build the topology based on all the connect devices
	 * @param deviceList The list of all the device <code>MObject</code>s
	 * @param bus the bus object
	 * @return List the built topology
	 */
	public List build(List deviceList,MObject bus);

}
