/*
 * Process-wide event bus built on java.util.Observable. Each notify method wraps an AppEvent, with
 * an optional argument list and class, in a MethodCallSpec and passes it to the registered
 * observers. setChanged must come before notifyObservers, or Observable delivers nothing. Delivery
 * is synchronous on the caller's thread. An exception from building the spec or from an observer
 * is logged and not rethrown, so the remaining observers in that round can be skipped.
 */
package com.gardetix.modelo;

import java.util.List;
import java.util.Observable;

import app.cifras.AppEvent;

import org.apache.log4j.Logger;

public class MessageBus extends Observable {

    private static MessageBus instance = null;
    private static final Logger logger = Logger.getLogger(MessageBus.class);

    public static MessageBus getInstance() {
        if (instance == null) {
            instance = new MessageBus();
        }

        return instance;
    }

    public void notifyEvent(AppEvent event) {
        try {
            MethodCallSpec mcs = new MethodCallSpec(event);
            setChanged();
            notifyObservers(mcs);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Passes null for the argument list when only a class is given.
     */
    public void notifyEventWithClass(AppEvent event, Class<?> clazz) {
        try {
            MethodCallSpec mcs = new MethodCallSpec(event, null, clazz);
            setChanged();
            notifyObservers(mcs);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    public void notifyEventWithList(AppEvent event, List<Object> args) {
        try {
            MethodCallSpec mcs = new MethodCallSpec(event, args);
            setChanged();
            notifyObservers(mcs);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    public void notifyEventWithListAndClass(AppEvent event, List<Object> args, Class<?> clazz) {
        try {
            MethodCallSpec mcs = new MethodCallSpec(event, args, clazz);
            setChanged();
            notifyObservers(mcs);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

}
