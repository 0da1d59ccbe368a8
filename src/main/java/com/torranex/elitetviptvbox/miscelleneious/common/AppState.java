package com.torranex.elitetviptvbox.miscelleneious.common;

/** State shared by the player screens. */
public class AppState {
    /** Set once the user has picked a channel to play. */
    public static boolean playerReady;
}
