/*
 * Holds a token; toString renders it as Token reference="token".
 */
package e.a.e.network;

public final class AuthToken {

	public final String token;

	public AuthToken(final String token) {
		this.token = token;
	}

	@Override
	public String toString() {
		return String.format("Token reference=\"%s\"", token);
	}

}
