/*
 * Generic envelope that pairs a success flag with a payload of type T.
 */
package com.example.amoosabzi;

/** The version server's answer, read by Gson; the field names are the JSON keys. */
public class ServerResponse<T> {
    public boolean isSuccessful;
    public T data;
}
