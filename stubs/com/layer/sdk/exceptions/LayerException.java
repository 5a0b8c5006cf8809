// Stand-in for Layer's messaging SDK error type (com.layer.sdk.exceptions.LayerException): the
// messaging cloud cannot be had here, and the in-process service reports its failures with it.
package com.layer.sdk.exceptions;

public class LayerException extends RuntimeException {
    public LayerException(String message) {
        super(message);
    }
}
