package com.galroro.billing;

/**
 * Exception thrown when encountering an invalid Base64 input character.
 *
 */
public class Base64DecoderException extends Exception {
    /**
     * Checked exception, so code that throws it must catch or declare it.
     */
    public Base64DecoderException() { super(); }
    public Base64DecoderException(String s) { super(s); }
}
