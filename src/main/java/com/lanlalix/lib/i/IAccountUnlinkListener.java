/*
 * Empty type accepted by the unlink methods in PluginFirebase.
 */
package com.lanlalix.lib.i;

public interface IAccountUnlinkListener {
}
