/*
 * Sets a DefaultSubscriptionManager as the session before the base splash screen's onCreate runs,
 * so that code finds it.
 */
package com.obnotia;

import android.os.Bundle;

import app.purchase.DefaultSubscriptionManager;
import app.util.SessionHolder;

import com.gardetix.SplashScreen;

public class SplashScreenLight extends SplashScreen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SessionHolder.getInstance().setSession(new DefaultSubscriptionManager());
        super.onCreate(savedInstanceState);
    }
}
