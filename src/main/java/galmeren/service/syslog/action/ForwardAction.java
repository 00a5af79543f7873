/*
 * Declares an empty ForwardAction class with no fields or methods.
 */
package galmeren.service.syslog.action;

public class ForwardAction {
}
