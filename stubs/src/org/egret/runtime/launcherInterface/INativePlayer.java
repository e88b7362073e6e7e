package org.egret.runtime.launcherInterface;

/**
 * Stand-in for the Egret runtime's player interface (the engine is not rebuilt here): only the
 * callback form of the page's external interfaces.
 */
public interface INativePlayer {

    interface INativeInterface {
        void callback(String message);
    }
}
