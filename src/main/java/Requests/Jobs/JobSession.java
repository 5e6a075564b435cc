/*
 * Holds a session's contact, name and categories; only the name can be read back.
 */
package Requests.Jobs;

public class JobSession {
	private String contact;
	private String sessionName;
	private String[] jobCategory;

	public String getName() {
		return sessionName;
	}
}
