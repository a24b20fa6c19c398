/*
 * Holds shared names: the preferences file name, keys for sound, music, chosen level and stage and
 * the multiplayer nickname, and the log tag.
 */
package br.com.zenlato.memory.business;

public class Globals {
	
	public static final String SHARED_PREFS_NAME = "memory.preferences";
	
	public static final String SOUND_ON = "br.com.zenlato.memory.options.sound";
	
	public static final String MUSIC_ON = "br.com.zenlato.memory.options.music";
	
	public static final String CREATE_GAME_LEVEL = "br.com.zenlato.memory.options.level";
	
	public static final String CREATE_GAME_STAGE = "br.com.zenlato.memory.options.stage";
	
	public static final String MULTIPLAYER_NICKNAME = "br.com.zenlato.memory.multiplayer.nickname";
	
	public static String LOG_TAG = "memory";

}
