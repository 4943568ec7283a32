/*
 * Holds a token; toString renders it as "Bearer " followed by the token.
 */
package e.a.e.network;

import e.b.a.util.StringUtils;

public final class AuthHash {

	public final String token;

	public AuthHash(final String token) {
		this.token = token;
	}

	@Override
	public String toString() {
		return StringUtils.newBuilder("Bearer ").append(token).toString();
	}

}
