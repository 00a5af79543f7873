package galmeren.service.monitor;

/**
 * Definition of a configured SNMP trap type.
 */
class SnmpTrap {
    /** type */
    public String type;
    /** name */
    public String name;
    /** description */
    public String description;
    /** version */
    public String version;
    /** Oid */
    public String oid;
    /** generic */
    public int generic;
    /** specific */
    public int specific;
    /** severity */
    public int severity;
}
