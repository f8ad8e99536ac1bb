/*
 * Shared Observable that holds the last RefreshType set. setValue stores the value before
 * notifying, so observers can read it with getValue. The observers run synchronously with a null
 * argument.
 */
package com.gardetix.modelo;

import java.util.Observable;

import app.cifras.RefreshType;

public class ValueNotifier extends Observable {

    private static ValueNotifier instance = null;
    private RefreshType value;

    public static ValueNotifier getInstance() {
        if (instance == null) {
            instance = new ValueNotifier();
        }
        return instance;
    }

    public RefreshType getValue() {
        return value;
    }

    public void setValue(RefreshType value) {
        this.value = value;

        setChanged();
        notifyObservers();
    }
}
