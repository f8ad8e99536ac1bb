/*
 * A lazily created shared Observable with two private static flags. This class never assigns them,
 * so both getters return false.
 */
package com.gardetix.modelo;

import java.util.Observable;

public class StateNotifier extends Observable {

    private static StateNotifier instance = null;
    private static boolean flagA;
    private static boolean flagB;
    public static StateNotifier getInstance() {
        if (instance == null) {
            instance = new StateNotifier();
        }
        return instance;
    }

    public boolean isFlagB() {
        return flagB;
    }

    public boolean isFlagA() {
        return flagA;
    }
}
