// Plain stand-in for the AppLovin MAX SDK (com.applovin), not the real SDK, for building and
// running this project.
// Subscriptions are kept per topic; publish delivers a message to the subscribers of its topic,
// as the host does.
package com.applovin.communicator;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppLovinCommunicator {

    private static final AppLovinCommunicator INSTANCE = new AppLovinCommunicator();

    private final Map<String, List<AppLovinCommunicatorSubscriber>> subscribers = new HashMap<>();

    private AppLovinCommunicator() {
    }

    public static AppLovinCommunicator getInstance() {
        return INSTANCE;
    }

    /**
     * @deprecated Use {@link #getInstance()}.
     */
    @Deprecated
    public static AppLovinCommunicator getInstance(Context context) {
        return INSTANCE;
    }

    public synchronized void subscribe(AppLovinCommunicatorSubscriber subscriber, String topic) {
        List<AppLovinCommunicatorSubscriber> list = subscribers.get(topic);
        if (list == null) {
            list = new ArrayList<>();
            subscribers.put(topic, list);
        }
        if (!list.contains(subscriber)) {
            list.add(subscriber);
        }
    }

    public synchronized void unsubscribe(AppLovinCommunicatorSubscriber subscriber, String topic) {
        List<AppLovinCommunicatorSubscriber> list = subscribers.get(topic);
        if (list != null) {
            list.remove(subscriber);
        }
    }

    public void publish(AppLovinCommunicatorMessage message) {
        List<AppLovinCommunicatorSubscriber> list;
        synchronized (this) {
            list = new ArrayList<>(subscribers.getOrDefault(message.getTopic(), new ArrayList<>()));
        }
        for (AppLovinCommunicatorSubscriber subscriber : list) {
            subscriber.onMessageReceived(message);
        }
    }
}
