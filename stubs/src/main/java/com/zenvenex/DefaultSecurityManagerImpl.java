/*
 * Stand-in for the aus language engine (package com.zenvenex), which no registry serves.
 * The security manager with the default permissions.
 */
package com.zenvenex;

public class DefaultSecurityManagerImpl extends SecurityManagerImpl {
}
