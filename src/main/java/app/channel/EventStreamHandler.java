/*
 * Bridges two Flutter event streams to sink fields on the activity, chosen by kind: 0 attaches the
 * conversation sink and any other value the share sink. Listening stores the sink so the activity
 * can push events through it, and cancelling sets the same field back to null.
 */
package app.channel;

import com.lantevo.satellite_m.MainActivity;

import io.flutter.plugin.common.EventChannel;

public final class EventStreamHandler implements EventChannel.StreamHandler {

    public final int kind;
    public final MainActivity activity;

    public EventStreamHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        switch (kind) {
            case 0:
                activity.conversationEventSink = events;
                // A conversation ID stored before anyone listened is sent once on attach and then
                // cleared, so a later listener does not receive it again.
                String conversationId = activity.pendingConversationId;
                if (conversationId != null) {
                    activity.pendingConversationId = null;
                    events.success(conversationId);
                }
                return;
            default:
                activity.shareEventSink = events;
                return;
        }
    }

    @Override
    public void onCancel(Object arguments) {
        switch (kind) {
            case 0:
                activity.conversationEventSink = null;
                return;
            default:
                activity.shareEventSink = null;
                return;
        }
    }
}
