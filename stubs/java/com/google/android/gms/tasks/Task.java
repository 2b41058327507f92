// Stand-in for Google Play services tasks: the finished outcome of a Play services call.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    public abstract TResult getResult();
}
