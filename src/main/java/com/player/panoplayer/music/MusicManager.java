/*
 * Keeps music players keyed by their id, in insertion order, and owns a factory that holds a
 * reference back to this manager. releaseAll stops and releases every player, then empties the
 * map. release(player) only removes the entry and does not stop the player.
 */
package com.player.panoplayer.music;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class MusicManager {

	private LinkedHashMap<String, AbsMusicPlayer> players = new LinkedHashMap<String, AbsMusicPlayer>();

	private MusicPlayerFactory musicPlayerFactory = new MusicPlayerFactory();

	public MusicPlayerFactory getMusicPlayerFactory() {
		// When the factory is recreated, it is linked to this manager again, as the constructor
		// does for the first one.
		if (musicPlayerFactory == null) {
			musicPlayerFactory = new MusicPlayerFactory();
			musicPlayerFactory.setMusicManager(this);
		}
		return musicPlayerFactory;
	}

	public MusicManager() {
		musicPlayerFactory.setMusicManager(this);
	}

	public void setUseSystem(boolean isSystem) {
		getMusicPlayerFactory().setUseSystem(isSystem);
	}

	public void add(AbsMusicPlayer model) {
		if (model != null) {
			// A player with an id already in the map replaces the earlier entry, and the earlier
			// player is not released.
			players.put(model.getId(), model);
		}
	}

	private void removePlayerById(String modelId) {
		if (players.containsKey(modelId)) {
			players.remove(modelId);
		}
	}

	public AbsMusicPlayer getMusicPlayerById(String modelId) {
		if (players.containsKey(modelId)) {
			return players.get(modelId);
		}
		return null;
	}

	public void releaseAll() {
		Iterator<AbsMusicPlayer> it = players.values().iterator();
		while (it.hasNext()) {
			AbsMusicPlayer player = it.next();
			player.stopBackgroundMusic();
			player.release();
		}
		players.clear();
	}

	public void release(AbsMusicPlayer player) {
		if (player != null) {
			removePlayerById(player.getId());
		}
	}
}
