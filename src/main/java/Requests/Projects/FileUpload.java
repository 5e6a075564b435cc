/*
 * Holds the id and name of the server's upload answer; the test expects the id to be Base64 of
 * folder/name.
 */
package Requests.Projects;

/**
 * Resposta JSON do servidor ao envio de um arquivo
 */
public class FileUpload {
	private String id;
	private String name;

	/**
	 * @return Identificador do arquivo (o caminho em base64)
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return Nome do arquivo no servidor
	 */
	public String getName() {
		return name;
	}
}
