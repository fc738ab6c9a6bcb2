/*
 * A checked exception that carries only a message string and no cause.
 */
package com.veltazo.greatsignal.net.check;

public class RequestException extends Exception {
    public RequestException(String s) {
        super(s);
    }
}
