/*
 * Hands out one shared controller, created on the first getInstance() call.
 */
package com.belsanex.SurahAlFalaq;

/**
 * The one controller of the app's customizable action bar, made at startup.
 */
public class CustomizableActionBarController {
    private static CustomizableActionBarController instance;

    /**
     * synchronized, so two threads calling first cannot each create one.
     */
    public static synchronized CustomizableActionBarController getInstance() {
        if (instance == null) {
            instance = new CustomizableActionBarController();
        }
        return instance;
    }
}
