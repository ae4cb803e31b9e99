// Stand-in for Umeng feedback's Conversation: keeps the user's replies in memory; no feedback server is reached.
package com.umeng.fb.model;

import android.os.Handler;
import android.os.Looper;

import com.umeng.fb.SyncListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * sync() reports, on the main thread, the replies added since the last sync as sent; no developer
 * reply ever arrives.
 */
public class Conversation {
    private final List<Reply> replies = new ArrayList<Reply>();
    private int sentCount;

    public synchronized void addUserReply(String content) {
        addUserReply(content, "R" + UUID.randomUUID().toString(), "text_reply", -1.0F);
    }

    public synchronized void addUserReply(String content, String replyId, String type, float audioDuration) {
        replies.add(new Reply(content, replyId, type, audioDuration));
    }

    public void sync(final SyncListener listener) {
        final List<Reply> sent;
        synchronized (this) {
            sent = new ArrayList<Reply>(replies.subList(sentCount, replies.size()));
            sentCount = replies.size();
        }
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSendUserReply(sent);
            }
        });
    }
}
