/*
 * Starts the Capacitor app shell with NativePlayerPlugin registered, so JavaScript can reach the
 * native player from the first page load.
 */
package com.prisavio.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * The app's only activity. Capacitor's BridgeActivity builds the WebView and the Bridge; the
 * native player plugin is registered before that happens.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(NativePlayerPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
