// Stand-in for the Fabric SDK: the kind of kit Fabric.with is given.
package io.fabric.sdk.android;

public abstract class Kit {
}
