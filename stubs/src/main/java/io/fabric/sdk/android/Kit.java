/*
 * STAND-IN (not the real Fabric SDK): the kit type that Fabric.with accepts. The crash-reporting
 * service is not rebuilt; kits record and send nothing.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
