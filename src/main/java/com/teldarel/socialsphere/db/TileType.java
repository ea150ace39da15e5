/*
 * Lists the kinds of tile content, each paired with a fixed int code from 0 to 9 that getValue and
 * toString expose.
 */
package com.teldarel.socialsphere.db;

public enum TileType {
	
	TILE_TYPE_NONE (0),					// 0
 	TILE_TYPE_PICTURE (1),				// 1
 	TILE_TYPE_PICTURE_AND_SONG (2),		// 2
 	TILE_TYPE_VIDEO (3),				// 3
 	TILE_TYPE_VIDEO_INTERVIEW (4),		// 4
 	TILE_TYPE_VIDEO_GUITAR_LESSON (5),	// 5
 	TILE_TYPE_LIVE_VIDEO (6),			// 6
 	TILE_TYPE_PICTURE_AND_TEXT (7),		// 7
 	TILE_TYPE_YOUTUBE_VIDEO (8),		// 8
 	TILE_TYPE_VOICE_NOTE (9),			// 9
 	;
 	
 	private int value;

     private TileType(int _value) {
 		this.value = _value;
 	}
 	
 	public int getValue() {
 		return value;
 	}
 	
 	/**
 	 * Returns the numeric code, not the constant name, so concatenating TILE_TYPE_VIDEO into a
 	 * string gives "3".
 	 */
 	@Override
 	public String toString() {
 		return String.valueOf(value);
 	}
 	
 	
 }
