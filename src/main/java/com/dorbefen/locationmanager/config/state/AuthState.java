/*
 * Holds the "authorization" group as one immutable value: the strategy, the tokens, the refresh
 * URL, the expiry, and the extra body and headers for the refresh. Each field is annotated with
 * its key and default, and the constructor fills them in CtorOrder order.
 */
package com.dorbefen.locationmanager.config.state;

import com.dorbefen.locationmanager.config.meta.ConfigGroup;
import com.dorbefen.locationmanager.config.meta.ConfigProp;
import com.dorbefen.locationmanager.config.meta.ConfigSpec;
import com.dorbefen.locationmanager.config.meta.CtorOrder;

import java.util.Map;

@ConfigGroup("authorization")
@CtorOrder({
        "strategy",
        "accessToken",
        "refreshUrl",
        "refreshToken",
        "expires",
        "refreshPayload",
        "refreshHeaders"
})
public final class AuthState {
    // The only values listed as allowed are "JWT" and "SAS", and the default is "JWT".
    @ConfigProp(flat = "strategy", group = "authorization")
    @ConfigSpec(defaultString = "JWT", hasDefaultString = true, oneOf = {"JWT", "SAS"})
    public final String strategy;

    // This field, refreshUrl and refreshToken all default to the empty string rather than null.
    @ConfigProp(flat = "accessToken", group = "authorization")
    @ConfigSpec(defaultString = "", hasDefaultString = true)
    public final String accessToken;

    @ConfigProp(flat = "refreshUrl", group = "authorization")
    @ConfigSpec(defaultString = "", hasDefaultString = true)
    public final String refreshUrl;

    @ConfigProp(flat = "refreshToken", group = "authorization")
    @ConfigSpec(defaultString = "", hasDefaultString = true)
    public final String refreshToken;

    // Epoch seconds when the access token expires; -1 when unknown.
    @ConfigProp(flat = "expires", group = "authorization")
    @ConfigSpec(defaultInt = -1, hasDefaultInt = true, minLong = -1)
    public final long expires;

    // Defaults to an empty JSON object. Its values are typed as Object, so numbers and nested maps
    // can sit beside strings.
    @ConfigProp(flat = "refreshPayload", group = "authorization")
    @ConfigSpec(defaultJson = "{}", hasDefaultJson = true)
    public final Map<String, Object> refreshPayload;

    // Same shape and default as refreshPayload.
    @ConfigProp(flat = "refreshHeaders", group = "authorization")
    @ConfigSpec(defaultJson = "{}", hasDefaultJson = true)
    public final Map<String, Object> refreshHeaders;

    // Arguments are stored unchanged and bound by position. Two of them are adjacent Strings, so
    // swapping them in a call still compiles, and this list must change together with CtorOrder.
    public AuthState(
            String strategy,
            String accessToken,
            String refreshUrl,
            String refreshToken,
            long expires,
            Map<String, Object> refreshPayload,
            Map<String, Object> refreshHeaders) {
        this.strategy = strategy;
        this.accessToken = accessToken;
        this.refreshUrl = refreshUrl;
        this.refreshToken = refreshToken;
        this.expires = expires;
        this.refreshPayload = refreshPayload;
        this.refreshHeaders = refreshHeaders;
    }
}
