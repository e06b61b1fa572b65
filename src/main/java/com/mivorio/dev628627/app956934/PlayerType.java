package com.mivorio.dev628627.app956934;

/**
 * The player types; the ordinal is the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
