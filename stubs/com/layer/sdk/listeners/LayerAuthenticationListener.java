// Stand-in for Layer's messaging SDK authentication listener: the messaging cloud cannot be had
// here; the in-process service asks through it for an identity token and reports the outcome.
package com.layer.sdk.listeners;

import com.layer.sdk.LayerClient;
import com.layer.sdk.exceptions.LayerException;

public interface LayerAuthenticationListener {
    /** Answer with client.answerAuthenticationChallenge(token for this nonce). */
    void onAuthenticationChallenge(LayerClient client, String nonce);

    void onAuthenticated(LayerClient client, String userId);

    void onDeauthenticated(LayerClient client);

    void onAuthenticationError(LayerClient client, LayerException exception);
}
