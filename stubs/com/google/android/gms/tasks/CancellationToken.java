/*
 * Stand-in for Google Play services' com.google.android.gms.tasks.CancellationToken. Nothing here
 * cancels a request, so it carries no state.
 */
package com.google.android.gms.tasks;

public class CancellationToken {
    CancellationToken() {}
}
