package com.startapp.android.publish.adpps.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the ad SDK's screen annotation (which no registry serves): the banner slot and how
 * the screen shows ads. The ADpps stand-in shows none.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Pub {
    int banner();

    boolean forcePub();

    boolean main();
}
