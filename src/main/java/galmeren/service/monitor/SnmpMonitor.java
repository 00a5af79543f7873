/*
 * Polls one host over SNMP v1 and reports it as available or unavailable. The constructor reads
 * the SNMP timeout from the global monitor configuration and creates one adaptor. Each poll call
 * re-targets that shared adaptor at the given address and sets the read community from the
 * caller's environment map. It then fetches one OID and tests its value against an exact match or
 * a numeric bound.
 */
package galmeren.service.monitor;

import galmeren.common.MConstants;
import galmeren.common.MGlobal;
import galmeren.protocol.snmp.SnmpAdaptor;
import galmeren.protocol.snmp.SnmpException;
import galmeren.protocol.snmp.SnmpFactory;
import galmeren.protocol.snmp.SnmpGlobal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import uk.co.westhawk.snmp.stack.SnmpConstants;
import uk.co.westhawk.snmp.stack.varbind;

public class SnmpMonitor implements Monitor {

    /**
     * Timeout text from the first protocol entry named SNMP; it stays null when none matches, and
     * poll then leaves the adaptor's timeout unchanged.
     */
    private String timeoutStr = null;
    /**
     * One adaptor reused by every poll, re-initialised at the start of each call.
     */
    private SnmpAdaptor snmpAdaptor = null;

    public SnmpMonitor() {
        Map monitorConf = (Map) MGlobal.get("monitor");

        ArrayList protocols = (ArrayList) monitorConf
                .get("protocols");
        for (Iterator i = protocols.iterator(); i.hasNext();) {
            Map protocol = (Map) i.next();
            if ("SNMP"
                    .equals(protocol.get("Name"))) {
                timeoutStr = (String) protocol
                        .get("TimeOut");
                break;
            }
        }
        snmpAdaptor = SnmpFactory
                .createSnmpAdaptor(SnmpConstants.SNMP_VERSION_1);
    }

    /**
     * Checks run in order: MonitorValue exact match, then UpMonitorValue, then DownMonitorValue.
     * With none set, any non-null response counts as available.
     */
    public int poll(String IP, Map environment) {
        try {
            // init snmp
            snmpAdaptor.initSnmpAdaptor(IP, SnmpGlobal.SNMP_PORT);
            // community
            String community = (String) environment
                    .get(SnmpGlobal.SNMP_COMMUNITY_GET);
            snmpAdaptor.setCommunityGet(community);
            // timeout
            if (timeoutStr != null) {
                // A non-numeric timeout makes parseInt throw NumberFormatException, which the
                // SnmpException handler does not catch.
                snmpAdaptor.setTimeOut(Integer.parseInt(timeoutStr));
            }

            // snmpGet, defaulting to sysObjectID
            String oid = (String) environment.get("MonitorOid");
            if (oid == null) {
                oid = "1.3.6.1.2.1.1.2.0";
            }

            varbind varBind = snmpAdaptor.snmpGet(oid);
            if (null != varBind) {
                String value = (String) environment
                        .get("MonitorValue");
                // exact value match
                if (null != value) {
                    // Compares the string form of the returned value, so "1" matches only a value
                    // whose toString is exactly "1".
                    if (value.equals(varBind.getValue().toString())) {
                        return MConstants.AVAILABLE;
                    } else {
                        return MConstants.UNAVAILABLE;
                    }
                } else {
                    // threshold checks
                    String upvalue = (String) environment
                            .get("UpMonitorValue");
                    String downvalue = (String) environment
                            .get("DownMonitorValue");
                    if (null != upvalue) {
                        // available while below the upper bound
                        long uplong = Long.parseLong(upvalue);
                        // A non-integer reading makes parseLong throw NumberFormatException, which
                        // escapes this method.
                        long valuelong = Long.parseLong(varBind.getValue()
                                .toString());
                        // Strict bound: with UpMonitorValue "100", a reading of 99 is available
                        // and 100 is not. DownMonitorValue is ignored whenever UpMonitorValue is
                        // set.
                        if (valuelong < uplong) {
                            return MConstants.AVAILABLE;
                        } else {
                            return MConstants.UNAVAILABLE;
                        }
                    } else if (null != downvalue) {
                        // available while above the lower bound
                        long downlong = Long.parseLong(downvalue);
                        long valuelong = Long.parseLong(varBind.getValue()
                                .toString());
                        // With DownMonitorValue "10", a reading of 11 is available and 10 is not.
                        if (valuelong > downlong) {
                            return MConstants.AVAILABLE;
                        } else {
                            return MConstants.UNAVAILABLE;
                        }
                    } else {
                        return MConstants.AVAILABLE;
                    }
                }
            }
        } catch (SnmpException e) {
        }
        // Reached when the get returns null or throws SnmpException.
        return MConstants.UNAVAILABLE;
    }
}
