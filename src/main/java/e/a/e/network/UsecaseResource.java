/*
 * Holds an API key; toString renders it as "Apikey " followed by the key.
 */
package e.a.e.network;

import e.b.a.util.StringUtils;

public final class UsecaseResource {

	public final String apiKey;

	public UsecaseResource(final String apiKey) {
		this.apiKey = apiKey;
	}

	@Override
	public String toString() {
		return StringUtils.newBuilder("Apikey ").append(apiKey).toString();
	}

}
