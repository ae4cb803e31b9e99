// Stand-in for Umeng feedback's Reply: one message of a feedback conversation.
package com.umeng.fb.model;

public class Reply {
    public final String content;
    public final String reply_id;
    public final String content_type;
    public final float audio_duration;

    Reply(String content, String replyId, String contentType, float audioDuration) {
        this.content = content;
        this.reply_id = replyId;
        this.content_type = contentType;
        this.audio_duration = audioDuration;
    }
}
