/*
 * Declares an empty public class that holds no fields or methods.
 */
package com.brivora.goldtelethon;

public class Webservice {
}
