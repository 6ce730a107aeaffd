package com.dorbefen.locationmanager.config.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A persisted config field: its key is group + "." + flat. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigProp {
    /**
     * A dot in flat adds a nesting level when TSConfig dumps to JSON.
     */
    String flat();
    String group();
}
