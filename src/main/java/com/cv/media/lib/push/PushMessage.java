/*
 * One received push holding topic and content: only the content has a getter, and toString shows
 * both.
 */
package com.cv.media.lib.push;

public class PushMessage {
    private final String topic;
    private final String content;

    /**
     * Package-private, so only code in this package builds messages.
     */
    PushMessage(String topic, String content) {
        this.topic = topic;
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "PushMessage{topic=" + topic + ", content=" + content + "}";
    }
}
