/*
 * Plain data holder with public mutable fields and no behaviour of its own.
 */
package com.example.amoosabzi;

/** The newest version the server offers, read by Gson; the field names are the JSON keys. */
public class ApplicationVersion {
    public int versionCode;
    public boolean isForce;
    public String downloadLink;
}
