// Stand-in for Google Play services: the checked exception the place picker declares.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
