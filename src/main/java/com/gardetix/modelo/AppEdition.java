/*
 * Works out which edition and account plan the running app is by comparing the app's package name
 * with six package names held as string resources, and it persists both results through
 * SettingsStore. The single instance is created lazily under double-checked locking, and building
 * it runs the detection once. After that, getEdition and getFlavor read the stored values back
 * instead of keeping fields. A later setEdition or setFlavor call therefore changes what every
 * caller sees.
 */
package com.gardetix.modelo;

import app.cifras.AccountPlan;
import app.cifras.Edition;
import app.util.SettingsStore;

import com.gardetix.ApplicationCifrasOffline;
import com.cydetro.R;

public class AppEdition {

    /**
     * volatile, so a thread that reads it outside the lock in getInstance2 sees a fully
     * constructed object.
     */
    private volatile static AppEdition instance;

    private AppEdition(){
        // Refuses a second construction once the singleton exists, which leaves getInstance2 as
        // the way to obtain it.
        if (instance != null)
            throw new RuntimeException("VersaoApp - Use getInstance() method to get the single instance of this class.");

        detectEdition();
    }

    private void detectEdition(){
        try {
            // The package names are checked in order and the first match wins. The free package
            // gives GRATUITA with FULL and the light package gives GRATUITA with LIGHT. The pro,
            // plus, cavaco and teclado packages all give PRO with FULL. When no name matches,
            // nothing is written.
            if (ApplicationCifrasOffline.getAppContext().getPackageName()
                    .equals(ApplicationCifrasOffline.getAppContext().getString(R.string.package_gratuito))) {
                setFlavor( AccountPlan.GRATUITA);
                setEdition( Edition.FULL);
            } else  if (ApplicationCifrasOffline.getAppContext().getPackageName()
                    .equals(ApplicationCifrasOffline.getAppContext().getString(R.string.package_light))) {
                setFlavor( AccountPlan.GRATUITA);
                setEdition( Edition.LIGHT);
            }else  if (ApplicationCifrasOffline.getAppContext().getPackageName()
                    .equals(ApplicationCifrasOffline.getAppContext().getString(R.string.package_pro))) {
                setFlavor( AccountPlan.PRO);
                setEdition( Edition.FULL);
            }
            else  if (ApplicationCifrasOffline.getAppContext().getPackageName()
                    .equals(ApplicationCifrasOffline.getAppContext().getString(R.string.package_plus))) {
                setFlavor( AccountPlan.PRO);
                setEdition( Edition.FULL);
            }
            else  if (ApplicationCifrasOffline.getAppContext().getPackageName()
                    .equals(ApplicationCifrasOffline.getAppContext().getString(R.string.package_cavaco))) {
                setFlavor( AccountPlan.PRO);
                setEdition( Edition.FULL);
            }
            else  if (ApplicationCifrasOffline.getAppContext().getPackageName()
                    .equals(ApplicationCifrasOffline.getAppContext().getString(R.string.package_teclado))) {
                setFlavor( AccountPlan.PRO);
                setEdition( Edition.FULL);
            }
        }catch(Exception e) {

        }
    }

    public static AppEdition getInstance2(){
        if (instance == null){
            synchronized(AppEdition.class){
                if (instance == null){
                    instance = new AppEdition();
                }
            }
        }
        return instance;
    }

    public static AppEdition getInstance(){
        return getInstance2();
    }

    /**
     * No value is cached in this object; each call reads the edition from SettingsStore again.
     */
    public Edition getEdition() {
        return SettingsStore.getFontSizeType(ApplicationCifrasOffline.getAppContext());
    }

    public AccountPlan getFlavor() {
        return SettingsStore.getAppVersionType(ApplicationCifrasOffline.getAppContext());
    }

    public void setEdition( Edition edition) {
        SettingsStore.setFontSizeType(edition, ApplicationCifrasOffline.getAppContext());
    }

    public void setFlavor(AccountPlan type) {
        SettingsStore.setAppVersionType(type, ApplicationCifrasOffline.getAppContext());
    }
}
