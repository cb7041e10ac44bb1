// Stand-in for Google Play services' exception: the services need an update or repair.
package com.google.android.gms.common;

/**
 * No getConnectionStatusCode or getIntent here, unlike Play services' exception.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
