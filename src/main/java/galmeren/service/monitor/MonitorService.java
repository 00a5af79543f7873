/*
 * Defines a class with no fields or methods.
 */
package galmeren.service.monitor;

public class MonitorService {

}
