/*
 * Checked exception with no data, thrown by the file requests on an HTTP 400 response.
 */
package Requests.Authentication;

public class InvalidLoginOrPasswordException extends Exception { }
