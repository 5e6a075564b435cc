/*
 * Holds an access key and its type for the Authorization header; both are set once in the
 * constructor and, with no setters, never change.
 */
package Requests.Authentication;

/**
 * Chave de acesso do usuário logado, enviada no cabeçalho Authorization
 */
public class Token {
	private String accessToken;
	private String tokenType;

	/**
	 * @param accessToken Chave de acesso
	 * @param tokenType Tipo da chave com o espaço final, como "Bearer "
	 */
	public Token(String accessToken, String tokenType) {
		this.accessToken = accessToken;
		this.tokenType = tokenType;
	}

	/**
	 * @return Chave de acesso
	 */
	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * @return Tipo da chave, como "Bearer "
	 */
	public String getTokenType() {
		return tokenType;
	}
}
