/*
 * Carries the single url field read from the server's JSON link answer.
 */
package Requests.Projects;

/**
 * Resposta JSON do servidor com o endereço de download de um arquivo
 */
public class FileLink {
	private String url;

	/**
	 * @return Endereço de download do arquivo
	 */
	public String getUrl() {
		return url;
	}
}
