/*
 * Checked exception with no data, thrown by the file requests on an HTTP 403 response.
 */
package Requests.Projects;

public class PermissionException extends Exception { }
