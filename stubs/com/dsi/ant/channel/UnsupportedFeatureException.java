// Stand-in for the ANT radio SDK: checked exception for a feature the installed ANT Radio Service lacks.
package com.dsi.ant.channel;

public class UnsupportedFeatureException extends Exception {
    public UnsupportedFeatureException(String message) {
        super(message);
    }
}
