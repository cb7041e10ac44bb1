// Stand-in for Google Play services' exception: the services are not on the device.
package com.google.android.gms.common;

/**
 * No errorCode field here, unlike Play services' exception.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
}
