/*
 * Stand-in for Flutter's EventChannel: sets a stream handler under the channel's name.
 */
package io.flutter.plugin.common;

/**
 * Registers the stream handler straight on the messenger under the channel name, with no codec.
 */
public class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        this.messenger.setMessageHandler(this.name, handler);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);
    }
}
