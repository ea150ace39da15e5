/*
 * Distinguishes text comments from voice-attachment entries, each with a numeric code.
 */
package com.teldarel.socialsphere;

public enum CommentObjectType {
    COMMENT (1), VOICE_ATTACHMENT (2);

    private int value;

    private CommentObjectType(int _type) {
        this.value = _type;
    }
}
