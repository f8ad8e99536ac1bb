/*
 * Holds one Instrument in a static field, so every caller in the process shares the same current
 * value, which stays null until setCurrent is called.
 */
package com.gardetix.modelo;

import app.cifras.Instrument;

import org.apache.log4j.Logger;

public class CurrentHolder {
    private static Instrument current = null;
    private static final Logger logger = Logger.getLogger(CurrentHolder.class);

    public static Instrument getCurrent() {
        return current;
    }

    public static void setCurrent(Instrument current) {
        CurrentHolder.current = current;
    }
}
