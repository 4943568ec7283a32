/*
 * Stand-in for the Firebase installations server (a Google service, not reachable here): Firebase's installations
 * client hands its requests to this shadow instead of the network. It does the server's part: it registers an app
 * instance (its installation id) with a refresh token and an auth token, issues new auth tokens for a known refresh
 * token (else an auth error, as the server answers), and forgets a deleted installation.
 */
package host;

import com.google.firebase.installations.remote.FirebaseInstallationServiceClient;
import com.google.firebase.installations.remote.InstallationResponse;
import com.google.firebase.installations.remote.TokenResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(FirebaseInstallationServiceClient.class)
public class ShadowFirebaseInstallationServiceClient {
	private static final long TOKEN_LIFETIME_SECONDS = 7 * 24 * 3600;
	/** installation id -> refresh token */
	private static final Map<String, String> installations = new ConcurrentHashMap<>();
	private static final SecureRandom random = new SecureRandom();

	@Implementation
	protected InstallationResponse createFirebaseInstallation(String apiKey, String fid, String projectId, String appId, String iidToken) {
		String refreshToken = secret();
		installations.put(fid, refreshToken);
		return InstallationResponse.builder()
				.setUri("projects/" + projectId + "/installations/" + fid)
				.setFid(fid)
				.setRefreshToken(refreshToken)
				.setAuthToken(authToken())
				.setResponseCode(InstallationResponse.ResponseCode.OK)
				.build();
	}

	@Implementation
	protected TokenResult generateAuthToken(String apiKey, String fid, String projectId, String refreshToken) {
		if (refreshToken == null || !refreshToken.equals(installations.get(fid))) {
			return TokenResult.builder().setResponseCode(TokenResult.ResponseCode.AUTH_ERROR).build();
		}
		return authToken();
	}

	@Implementation
	protected void deleteFirebaseInstallation(String apiKey, String fid, String projectId, String refreshToken) {
		// This deletes without checking the refresh token, which the server requires in order to
		// authorize the delete.
		installations.remove(fid);
	}

	private static TokenResult authToken() {
		return TokenResult.builder()
				.setToken(secret())
				.setTokenExpirationTimestamp(TOKEN_LIFETIME_SECONDS)
				.setResponseCode(TokenResult.ResponseCode.OK)
				.build();
	}

	static String secret() {
		byte[] bytes = new byte[24];
		random.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}
}
