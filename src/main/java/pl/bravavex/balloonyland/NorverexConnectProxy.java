/*
 * Gives an Android activity static lifecycle hooks to call; only onActivityResult does work,
 * logging a trace under the "GF" tag and then forwarding to NorverexConnectUnity, while every
 * other hook has an empty body and ignores its arguments.
 */
package pl.bravavex.balloonyland;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.norverex.unityconnect.NorverexConnectUnity;

/**
 * Holds no state, so the hooks need no instance and work in any call order.
 */
public class NorverexConnectProxy {
	
	
	public static void onCreate(Bundle savedInstanceState) {

	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data){
		// Verbose-level trace naming the full method, written before the forward.
		Log.v("GF","pl.bravavex.balloonyland.NorverexConnectProxy.onActivityResult");
	   	// Arguments pass through unchanged and unfiltered, so NorverexConnectUnity receives every
	   	// activity result, not just its own request codes.
	   	NorverexConnectUnity.onActivityResult(requestCode, resultCode, data);
	}

	public static void onNewIntent(Intent intent) {

	}

	public static void onStart() {

	}

	public static void onStop() {

	}

	public static void onDestroy() {

	}

	public static void onRestart() {

	}

	public static void onPause() {

	}

	public static void onResume() {

	}

	public static void onBackPressed() {

	}

	public static void onSaveInstanceState(Bundle outState) {

	}

	public static void onRestoreInstanceState(Bundle savedInstanceState) {

	}

	public static void onConfigurationChanged(Configuration newConfig) {

	}

	public static void onWindowFocusChanged(boolean hasFocus) {

	}

	/**
	 * Key hooks return void, so they cannot mark an event as handled.
	 */
	public static void onKeyDown(int keyCode, KeyEvent keyEvent) {

	}

	public static void onKeyUp(int keyCode, KeyEvent keyEvent) {

	}

}
