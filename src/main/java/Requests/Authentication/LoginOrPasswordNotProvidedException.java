/*
 * Checked exception with no message or fields of its own.
 */
package Requests.Authentication;

public class LoginOrPasswordNotProvidedException extends Exception { }
