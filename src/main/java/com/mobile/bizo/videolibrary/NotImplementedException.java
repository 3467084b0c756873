package com.mobile.bizo.videolibrary;

/**
 * Thrown by getters that an app must override before they are used.
 */
public class NotImplementedException extends RuntimeException {
}
