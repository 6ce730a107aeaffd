/*
 * Holds the "logger" group: a debug switch, a log level and a maximum day count. Each field is
 * annotated with its key and default, and the constructor fills them in CtorOrder order.
 */
package com.dorbefen.locationmanager.config.state;

import com.dorbefen.locationmanager.config.meta.ConfigGroup;
import com.dorbefen.locationmanager.config.meta.ConfigProp;
import com.dorbefen.locationmanager.config.meta.ConfigSpec;
import com.dorbefen.locationmanager.config.meta.CtorOrder;

@ConfigGroup("logger")
@CtorOrder({
        "debug",
        "logLevel",
        "logMaxDays"
})
public final class LoggerState {
    @ConfigProp(flat = "debug", group = "logger")
    @ConfigSpec(defaultBoolean = false, hasDefaultBoolean = true)
    public final boolean debug;

    // 0 OFF, 1 ERROR, 2 WARNING, 3 INFO, 4 DEBUG, 5 VERBOSE.
    @ConfigProp(flat = "logLevel", group = "logger")
    @ConfigSpec(defaultInt = 3, hasDefaultInt = true, oneOf = {"0", "1", "2", "3", "4", "5"})
    public final int logLevel;

    // Defaults to 3 and has a lower bound of 1, so zero days is outside its range.
    @ConfigProp(flat = "logMaxDays", group = "logger")
    @ConfigSpec(defaultInt = 3, hasDefaultInt = true, minLong = 1)
    public final int logMaxDays;

    // The arguments come in the same order as the CtorOrder list above.
    public LoggerState(boolean debug, int logLevel, int logMaxDays) {
        this.debug = debug;
        this.logLevel = logLevel;
        this.logMaxDays = logMaxDays;
    }
}
