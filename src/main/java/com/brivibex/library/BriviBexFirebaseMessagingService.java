/*
 * Declares an empty public class with no fields, methods or supertype.
 */
package com.brivibex.library;

public class BriviBexFirebaseMessagingService {
}
