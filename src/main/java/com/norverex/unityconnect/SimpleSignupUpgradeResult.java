/*
 * Lists the three outcomes an account upgrade can end with.
 */
package com.norverex.unityconnect;

public enum SimpleSignupUpgradeResult
{
	SUCCEEDED,
	FAILED,
	CANCELLED
}
