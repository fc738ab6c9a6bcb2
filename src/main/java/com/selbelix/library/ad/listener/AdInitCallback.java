package com.selbelix.library.ad.listener;

/**
 * Passed to AdConfigManager.init, which keeps it.
 */
public interface AdInitCallback {
}
