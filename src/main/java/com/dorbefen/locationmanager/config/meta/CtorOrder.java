package com.dorbefen.locationmanager.config.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Field names in the order of the state class's constructor parameters. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CtorOrder {
    /**
     * A misspelled name, or a count that differs from the constructor's, makes TSConfig fail to
     * build the class.
     */
    String[] value();
}
