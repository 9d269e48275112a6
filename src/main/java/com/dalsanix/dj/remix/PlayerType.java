package com.dalsanix.dj.remix;

/**
 * How AudioService plays a track. The PLAYER_TYPE extra carries the ordinal, so STREAM stays 0.
 */
public enum PlayerType {
    STREAM
}
