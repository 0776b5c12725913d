/*
 * Stand-in for the in-app billing service: one instance, and nothing is ever bought through it.
 */
package com.belsanex.SurahAlFalaq;

public class InAppBilling {
    public static class Holder {
        public static final InAppBilling INSTANCE = new InAppBilling();
    }
}
