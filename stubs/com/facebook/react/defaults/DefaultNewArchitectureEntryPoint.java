/*
 * Stand-in for React Native's DefaultNewArchitectureEntryPoint (see ReactActivity): the new
 * architecture (Fabric) is off on the stand-in host.
 */
package com.facebook.react.defaults;

public class DefaultNewArchitectureEntryPoint
{
	public static final boolean fabricEnabled = false;
}
