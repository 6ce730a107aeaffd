package com.dorbefen.locationmanager.config.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Default and checks of a config field. defaultInt serves every numeric field. A value below
 * minLong, or whose string form is not in a non-empty oneOf, is refused.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigSpec {
    /**
     * An int default is converted to the field's numeric type, e.g. 75 to 75.0 for a double field.
     */
    int defaultInt() default 0;
    boolean hasDefaultInt() default false;
    /**
     * Compared as a double, so the default Long.MIN_VALUE effectively sets no minimum.
     */
    long minLong() default Long.MIN_VALUE;
    String[] oneOf() default {};
    String defaultJson() default "";
    boolean hasDefaultJson() default false;
    String defaultString() default "";
    boolean hasDefaultString() default false;
    boolean defaultBoolean() default false;
    boolean hasDefaultBoolean() default false;
}
