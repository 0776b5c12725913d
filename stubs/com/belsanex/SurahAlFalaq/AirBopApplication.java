/*
 * Stand-in for the push-notification service's application base: a plain Application that
 * registers with no push service.
 */
package com.belsanex.SurahAlFalaq;

import android.app.Application;

public class AirBopApplication extends Application {
}
