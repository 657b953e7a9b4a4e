/*
 * Declares a public class with no members.
 */
package com.lanlalix.sdk.util;

public class ResUtil {
}
