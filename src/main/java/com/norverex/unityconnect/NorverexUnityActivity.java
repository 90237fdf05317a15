package com.norverex.unityconnect;

import android.content.Intent;

import com.unity3d.player.UnityPlayerNativeActivity;

public class NorverexUnityActivity extends UnityPlayerNativeActivity
{
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Every activity result goes to NorverexConnectUnity first, then to the Unity player's own
		// handling.
		NorverexConnectUnity.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
}
