package com.google.firebase.components;

/**
 * Stand-in for Firebase's abstract component container base (components.zza) that zzl extends.
 */
public abstract class zza implements ComponentContainer {
}
