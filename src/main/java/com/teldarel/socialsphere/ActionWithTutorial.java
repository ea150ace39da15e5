/*
 * Enumerates tutorial-related actions. Each constant stores a string equal to its own name in a
 * private field.
 */
package com.teldarel.socialsphere;

public enum ActionWithTutorial {
    INFO("INFO"), OPEN("OPEN"), ADD("ADD"), CHAT("CHAT"), SHARE("SHARE"), LOCK("LOCK"), NEW_ALBUM("NEW_ALBUM"),
    VOICE_NOTE("VOICE_NOTE"), LIKE("LIKE"), COMMENT("COMMENT"), SHARE_TILE("SHARE_TILE"), SAVE("SAVE");

    private String value;

    private ActionWithTutorial(String _name) {
        value = _name;
    }
}
