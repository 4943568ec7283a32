package e.a.e.c0.proposition;

import o.c0;
import o.j0;

import e.a.e.network.AuthToken;

import q.i0.a;
import q.i0.i_2;
import q.i0.l_2;
import q.i0.n_2;
import q.i0.o_2;
import q.i0.q_2;
import q.i0.s;

/**
 * Interface that communicates with the Proposition API
 *
 *
 */
public interface PropositionService {

    /**
     * Accept and cancel both use this endpoint; only the JSON state in the body differs.
     */
    @n_2("v1.7/external/propositions/{id}")
    q.d<Void> updateCaseState(@i_2("X-Authorization") AuthToken authToken,
                               @s("id") String id,
                               @a j0 requestBody);

    /**
     * Multipart upload; the part carries the PNG under the name "signature".
     */
    @l_2
    @o_2("v1.7/external/propositions/{id}/signature")
    q.d<Void> uploadSignature(@i_2("X-Authorization") AuthToken authToken,
                               @s("id") String id,
                               @q_2 c0.c file);
}
