package com.cv.media.lib.push;

import java.util.List;

public class PushParam {
    private final List<String> brokers;
    private final String clientId;
    private final String topic;
    // The push cache folder, which Pusher.start sets before the service starts.
    String dir;

    // brokers are MQTT URIs, such as "tcp://host:1883".
    public PushParam(List<String> brokers, String clientId, String topic) {
        this.brokers = brokers;
        this.clientId = clientId;
        this.topic = topic;
    }

    public List<String> getBrokers() {
        return brokers;
    }

    public String getClientId() {
        return clientId;
    }

    public String getTopic() {
        return topic;
    }
}
