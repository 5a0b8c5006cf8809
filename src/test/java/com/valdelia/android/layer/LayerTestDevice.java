/*
 * Signs a second messaging client in for a given user id. signIn makes a new client, registers a
 * listener whose challenge callback answers with the string token() builds from that id and the
 * challenge nonce, then connects, authenticates, runs the main looper until idle and asserts the
 * client ended up authenticated. The other listener callbacks do nothing, so an authentication
 * error shows only as that failed assertion.
 */
package com.valdelia.android.layer;

import android.content.Context;
import android.os.Looper;

import com.layer.sdk.LayerClient;
import com.layer.sdk.exceptions.LayerException;
import com.layer.sdk.listeners.LayerAuthenticationListener;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A device of the messaging stand-in for someone other than the app's user (a dispatcher), signed
 * in with an identity token made here in the form the backend gives.
 */
public final class LayerTestDevice {
    private LayerTestDevice() {
    }

    public static LayerClient signIn(Context context, String appId, final String userId) {
        LayerClient client = LayerClient.newInstance(context, appId, null);
        client.registerAuthenticationListener(new LayerAuthenticationListener() {
            @Override
            public void onAuthenticationChallenge(LayerClient client, String nonce) {
                client.answerAuthenticationChallenge(token(userId, nonce));
            }

            @Override
            public void onAuthenticated(LayerClient client, String userId) {
            }

            @Override
            public void onDeauthenticated(LayerClient client) {
            }

            @Override
            public void onAuthenticationError(LayerClient client, LayerException exception) {
            }
        });
        client.connect();
        client.authenticate();
        // The authentication callbacks run on the main looper; idling it lets the challenge be
        // answered before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(client.isAuthenticated());
        return client;
    }

    private static String token(String userId, String nonce) {
        // Three URL-safe base64 parts without padding, joined by dots: a header naming the type, a
        // payload with sub and nonce (user "7" and nonce "n" give {"sub":"7","nonce":"n"}), and a
        // fixed "test" in the third part.
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        return base64.encodeToString("{\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(("{\"sub\":\"" + userId + "\",\"nonce\":\"" + nonce + "\"}").getBytes(StandardCharsets.UTF_8))
                + ".test";
    }
}
