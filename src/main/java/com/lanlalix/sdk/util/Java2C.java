/*
 * Marker annotation with no members. It keeps default CLASS retention, so it is not readable at
 * run time.
 */
package com.lanlalix.sdk.util;

public @interface Java2C {
}
