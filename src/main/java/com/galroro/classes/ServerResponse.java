/*
 * Plain holder of two public strings: a reply body and an error text.
 */
package com.galroro.classes;

public class ServerResponse {
    public String response;
    public String error;
};
