package com.mivorio.dev385961.app363321;

/** How the player gets a remote track: STREAM plays it from the network. */
public enum PlayerType {
    STREAM
}
