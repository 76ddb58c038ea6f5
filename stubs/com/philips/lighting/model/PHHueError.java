/*
 * Stand-in for the Philips Hue Java SDK's PHHueError: an entry in the error list a bridge reply
 * carries. The in-memory bridge reports failed requests through onError instead, so its lists
 * stay empty.
 */
package com.philips.lighting.model;

public class PHHueError {
}
