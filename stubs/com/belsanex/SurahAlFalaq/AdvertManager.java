/*
 * Stand-in for the advertising service: one instance, and it serves no ads.
 */
package com.belsanex.SurahAlFalaq;

public class AdvertManager {
    public static class Holder {
        public static final AdvertManager INSTANCE = new AdvertManager();
    }
}
