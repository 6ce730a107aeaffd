package com.dorbefen.locationmanager.config.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The config group a state class holds; its keys are "group.flat". */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConfigGroup {
    /**
     * TSConfig builds keys from each ConfigProp's group, not from this value.
     */
    String value();
}
