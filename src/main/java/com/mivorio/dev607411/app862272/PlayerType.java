/*
 * With a single constant, the only ordinal ever sent is 0.
 */
package com.mivorio.dev607411.app862272;

/**
 * How the player plays a track; its ordinal is the PLAYER_TYPE extra the screens send.
 */
public enum PlayerType
{
	STREAM
}
