/*
 * Hosts a local Blockly page in a WebView and exposes a JavaScript object named "Drone" whose
 * methods forward each call to the hosting MainActivity. onCreateView builds the WebView,
 * registers the bridge and captures the activity; setLanguage then loads the page. Both mWebView
 * and miniDrone stay null until onCreateView runs, so setLanguage and the bridge depend on it
 * having run first.
 */
package com.evvemex.telloblocks;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

public class BlocklyWebViewFragment extends Fragment {
    protected WebView mWebView = null;
	MainActivity miniDrone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWebView = new WebView(inflater.getContext());
        // Without a WebChromeClient a plain WebView ignores JavaScript dialogs such as alert.
        mWebView.setWebChromeClient(new WebChromeClient());
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Lets the page use localStorage, which a WebView otherwise leaves unavailable.
        settings.setDomStorageEnabled(true);
		// Registered before any page is loaded, because an injected object only becomes visible to
		// pages loaded after the call.
		mWebView.addJavascriptInterface(new JsObject(), "Drone");
		// Throws ClassCastException if the fragment is attached to any activity other than
		// MainActivity.
		miniDrone = (MainActivity) getActivity();
        return mWebView;
    }

    public void setLanguage(String lang) {
        mWebView.loadUrl("file:///android_asset/blockly/index.html?lang=" + lang);
    }

    public WebView getWebView() {
        return mWebView;
    }
	
	class JsObject {
		@JavascriptInterface
		public void takeoff() {
			miniDrone.takeoff();
		}
		
		@JavascriptInterface
		public void land() {
			miniDrone.land();
		}
		
		@JavascriptInterface
		public void flyForward(int s) {
			miniDrone.flyForward(s);
		}
		
		@JavascriptInterface
		public void flyBackward(int s) {
			miniDrone.flyBackward(s);
		}
		
		@JavascriptInterface
		public void flyLeft(int s) {
			miniDrone.flyLeft(s);
		}
		
		@JavascriptInterface
		public void flyRight(int s) {
			miniDrone.flyRight(s);
		}
		
		@JavascriptInterface
		public void flyUp(int s) {
			miniDrone.flyUp(s);
		}
		
		@JavascriptInterface
		public void flyDown(int s) {
			miniDrone.flyDown(s);
		}
		
		@JavascriptInterface
		public void rotateLeft(int degree) {
			miniDrone.rotateLeft(degree);
		}
		
		@JavascriptInterface
		public void rotateRight(int degree) {
			miniDrone.rotateRight(degree);
		}
		
		@JavascriptInterface
		public void takePhoto() {
			miniDrone.takePhoto();
		}
		
		@JavascriptInterface
		public void flipForward() {
			miniDrone.flipForward();
		}
		
		@JavascriptInterface
		public void flipBackward() {
			miniDrone.flipBackward();
		}
		
		@JavascriptInterface
		public void flipLeft() {
			miniDrone.flipLeft();
		}
		
		@JavascriptInterface
		public void flipRight() {
			miniDrone.flipRight();
		}
		
		@JavascriptInterface
		public void setSpeed(int s) {
			miniDrone.setSpeed(s);
		}
		
		@JavascriptInterface
		public float getBatteryLevel() {
			return miniDrone.getBatteryLevel();
		}
		
		@JavascriptInterface
		public float getTOF() {
			return miniDrone.getTOF();
		}
		
		@JavascriptInterface
		public float getHeight() {
			return miniDrone.getHeight();
		}
		
		@JavascriptInterface
		public float getBarometer() {
			return miniDrone.getBarometer();
		}
		
		@JavascriptInterface
		public float getTemperature() {
			return miniDrone.getTemperature();
		}
		
		@JavascriptInterface
		public float getSpeedX() {
			return miniDrone.getSpeedX();
		}
		
		@JavascriptInterface
		public float getSpeedY() {
			return miniDrone.getSpeedY();
		}
		
		@JavascriptInterface
		public float getSpeedZ() {
			return miniDrone.getSpeedZ();
		}
		
		@JavascriptInterface
		public float getPitch() {
			return miniDrone.getPitch();
		}
		
		@JavascriptInterface
		public float getRoll() {
			return miniDrone.getRoll();
		}
		
		@JavascriptInterface
		public float getYaw() {
			return miniDrone.getYaw();
		}
		
		@JavascriptInterface
		public float getAccelerationX() {
			return miniDrone.getAccelerationX();
		}
		
		@JavascriptInterface
		public float getAccelerationY() {
			return miniDrone.getAccelerationY();
		}
		
		@JavascriptInterface
		public float getAccelerationZ() {
			return miniDrone.getAccelerationZ();
		}
		
		@JavascriptInterface
		public float getFlyTime() {
			return miniDrone.getFlyTime();
		}

		@JavascriptInterface
		public boolean receivedOK() {
			return miniDrone.receivedOK();
		}

		@JavascriptInterface
		public void resetOKStatus() {
			miniDrone.resetOKStatus();
		}
	}
}
