package com.jalsalix.aussomserver;

import com.zenvenex.SecurityManagerImpl;

/**
 * Security manager of the admin API engine. It keeps the default permissions.
 */
public class AdminServerSecurityManager extends SecurityManagerImpl {
}
