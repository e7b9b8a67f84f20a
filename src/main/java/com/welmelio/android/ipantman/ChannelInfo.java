/*
 * Declares an empty public class, holding neither fields nor methods.
 */
package com.welmelio.android.ipantman;

public class ChannelInfo {

}
