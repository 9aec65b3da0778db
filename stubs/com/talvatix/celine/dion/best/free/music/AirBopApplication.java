package com.talvatix.celine.dion.best.free.music;

import android.app.Application;

/**
 * Stand-in for the push-notification service's Application base: a plain Application.
 */
public class AirBopApplication extends Application
{
}
