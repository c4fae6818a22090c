// Plain stand-in for the AppLovin MAX SDK (com.applovin), not the real SDK, for building and
// running this project.
package com.applovin.communicator;

public interface AppLovinCommunicatorSubscriber {
    String getCommunicatorId();

    void onMessageReceived(AppLovinCommunicatorMessage message);
}
