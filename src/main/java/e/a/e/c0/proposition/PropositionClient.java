package e.a.e.c0.proposition;

import com.lanmezo.universal.api.Environment;

import e.a.e.network.ApiFactory;
import app.util.Logger2;

/**
 * A Proposition client to send request to proposition endpoint in order to accept or reject scanario.
 *
 */
public class PropositionClient {

    /**
     * Shared by all proposition listeners and callbacks; the debugEnabled and errorEnabled checks
     * decide what reaches the log.
     */
    public static final Logger2 logger = Logger2.create("PropositionClient", "PropositionClient");

    /**
     * Retrieve Service with the proper environment API.
     */
    public static PropositionService createService(Environment environment) {
        return ApiFactory.createService(PropositionService.class, environment);
    }

    /**
     * A callback for sign request
     *
     */
    public interface SignCallback{}

    /**
     * A Callback for cancel request
     *
     */
    public interface CancelCallback{}

    /**
     * A callback for accept request
     *
     */
    public interface AcceptCallback{}

}
