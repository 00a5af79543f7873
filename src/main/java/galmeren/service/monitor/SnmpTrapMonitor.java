package galmeren.service.monitor;

import galmeren.common.MEvent;
import galmeren.common.MGlobal;
import galmeren.common.MService;
import galmeren.protocol.snmp.SnmpFactory;
import galmeren.protocol.snmp.SnmpTrapHandler;
import galmeren.protocol.snmp.SnmpTrapListener;
import galmeren.service.alertengin.AlertNotifyEngin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import uk.co.westhawk.snmp.event.TrapEvent;
import uk.co.westhawk.snmp.stack.Pdu;
import uk.co.westhawk.snmp.stack.PduException;
import uk.co.westhawk.snmp.stack.SnmpConstants;
import uk.co.westhawk.snmp.stack.TrapPduv1;
import uk.co.westhawk.snmp.stack.TrapPduv2;
import uk.co.westhawk.snmp.stack.varbind;

/**
 * Listens for SNMP traps and raises alert events for them.
 */
public class SnmpTrapMonitor implements SnmpTrapHandler, MService {

    /** Indicates that level of up. */
    public static final String up = "up";

    /** Indicates that level of down. */
    public static final String down = "down";

    /** Trap type displayed to indicate a coldStart event */
    public static final String coldStart = "coldStart";

    /** Trap type displayed to indicate a warmStart event */
    public static final String warmStart = "warmStart";

    /** Trap type displayed to indicate a linkDown event */
    public static final String linkDown = "linkDown";

    /** Trap type displayed to indicate a linkUp event */
    public static final String linkUp = "linkUp";

    /** Trap type displayed to indicate a authentificationFailure event */
    public static final String authentificationFailure = "authentificationFailure";

    /** Trap type displayed to indicate a egpNeighborLoss event */
    public static final String egpNeighborLoss = "egpNeighborLoss";

    /** Trap type displayed to indicate a enterpriseSpecific event */
    public static final String enterpriseSpecific = "enterpriseSpecific";

    /**
     * Configured trap types.
     */
    private ArrayList snmpTrapConfig = null;

    /** this trap listener*/
    private SnmpTrapListener trapListener = null;

    /** service active flag */
    private boolean isActive = false;

    /**
     * Trap definitions are read once here, so later config changes are not seen by this instance.
     */
    public SnmpTrapMonitor() {
        snmpTrapConfig = SnmpTrapConfig.getSnmpTraps();
    }

    public Map getEnvironment() {
        return new HashMap();
    }

    public void setEnvironment(Map environment) {
    }

    public boolean startService() {
        // Stays "public" unless a SnmpTrapCommunity property exists. The loop does not break, so
        // the last matching entry wins, and an entry without "Community" sets null.
        String community = "public";
        // community from the monitor properties, if configured
        Map monitorConf = (Map) MGlobal.get("monitor");

        ArrayList protocols = (ArrayList) monitorConf
                .get("properties");
        for (Iterator i = protocols.iterator(); i.hasNext(); ) {
            Map protocol = (Map) i.next();
            if ("SnmpTrapCommunity".equals(protocol
                    .get("Name"))) {
                community = (String) protocol
                        .get("Community");
            }
        }

        trapListener = SnmpFactory
                .createSnmpTrapListener(SnmpConstants.SNMP_VERSION_1);
        trapListener.setCommunity(community);
        // The handler is registered before start() so traps arriving after listening begins are
        // delivered here.
        trapListener.processTrapEvent(this);
        trapListener.start();

        isActive = true;
        return true;
    }

    public boolean isActive() {
        return isActive;
    }

    public void stopService() {
        // Must follow startService; trapListener is null until then.
        trapListener.stop();
        isActive = false;
    }

    public void setMonitorTime(int time) {

    }

    /**
     * Handles a trap event by matching it against the configured traps
     * and sending an alert notification.
     * @param trapEvent event to handle
     */
    public void handleTrapEvent(TrapEvent trapEvent) {

        if (trapEvent == null) {
            return;
        }

        long timeReceived = System.currentTimeMillis();

        // Undecoded events are dropped without any notification.
        if (trapEvent.isDecoded()) {

            // Join the varbind values into the event message
            Pdu pdu = trapEvent.getPdu();
            // Values are joined with commas, e.g. "eth0" and "2" give "eth0,2". With no varbinds,
            // or if they cannot be read, the PDU's own string form is used.
            String strMsg = null;
            try {
                varbind[] vars = pdu.getResponseVarbinds();
                for (int i = 0; i < vars.length; i++) {
                    if (strMsg == null) {
                        strMsg = vars[i].getValue().toString();
                    } else {
                        strMsg = strMsg + "," + vars[i].getValue().toString();
                    }
                }
            } catch (PduException ex) {
                ex.printStackTrace();
            }
            if (strMsg == null) {
                strMsg = pdu.toString();
            }
            // Received a V1 SNMP trap packet (0xA4)
            if (pdu.getMsgType() == SnmpConstants.TRP_REQ_MSG) {

                TrapPduv1 trap = (TrapPduv1) pdu;
                int genTrap = trap.getGenericTrap();
                int speTrap = trap.getSpecificTrap();
                // Config order matters: the first matching entry raises the only notification and
                // the method returns.
                for (Iterator iter = snmpTrapConfig.iterator(); iter.hasNext(); ) {
                    SnmpTrap snmpTrap = (SnmpTrap) iter.next();
                    if (!snmpTrap.version.equals(SnmpTrapConfig.SNMP_VERSION1)) {
                        continue;
                    }
                    // A non-empty oid must also appear as a substring of the joined values, so a
                    // shorter prefix matches longer OIDs too. An empty oid matches on generic and
                    // specific numbers alone.
                    if (!snmpTrap.oid.equals("")) {
                        if (genTrap == snmpTrap.generic
                            && speTrap == snmpTrap.specific
                            && strMsg.indexOf(snmpTrap.oid)!=-1) {
                            notifyMEvent(snmpTrap.type, snmpTrap.description, strMsg,
                                         snmpTrap.severity, (String)trapEvent.getSource());
                            return;
                        }
                    } else {
                        if (genTrap == snmpTrap.generic
                            && speTrap == snmpTrap.specific) {
                            notifyMEvent(snmpTrap.type, snmpTrap.description, strMsg,
                                         snmpTrap.severity, (String)trapEvent.getSource());
                            return;
                        }
                    }
                }
            // Received a V2 SNMP trap packet (0xA7)
            } else if (pdu.getMsgType() == SnmpConstants.TRPV2_REQ_MSG) {
                TrapPduv2 trap = (TrapPduv2) pdu;
                for (Iterator iter = snmpTrapConfig.iterator(); iter.hasNext(); ) {
                    SnmpTrap snmpTrap = (SnmpTrap) iter.next();
                    if (!snmpTrap.version.equals(SnmpTrapConfig.SNMP_VERSION2C)) {
                        continue;
                    }
                    // Matched as a substring of the whole trap text, so an empty oid would match
                    // every v2c trap.
                    if (trap.toString().indexOf(snmpTrap.oid) != -1) {
                        notifyMEvent(snmpTrap.type, snmpTrap.description, strMsg,
                                     snmpTrap.severity, (String) trapEvent.getSource());
                        return;
                    }
                }
            }
            // Catch-all for unmatched traps and other message types, with a fixed label and
            // severity 4.
            notifyMEvent("其他", "其他", strMsg,
                         4, (String) trapEvent.getSource());
        }
    }

    /** Notify an new MEvent of a trap message. */
    private void notifyMEvent(String type, String description, String msg,
                              int severity, String sourceIP) {
        MEvent event = new MEvent();
        event.setSourceIP(sourceIP);
        event.setType(type);
        event.setDescription(description);
        event.setMessage(msg);
        event.setSeverity(severity);
        // The event time is taken when the notification is built, not when the trap arrived.
        event.setTime(System.currentTimeMillis());
        AlertNotifyEngin.getAlertNotifyEngin().
            sendAlertNotification(event);
    }
}
