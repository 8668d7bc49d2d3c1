/*
 * Keeps the created music players in a map keyed by player id and owns the factory that creates
 * them. It wires itself in as that factory's manager, so each new player lands in this map.
 * Players are then found by id, released one at a time, or stopped and released together.
 */
package com.player.panoplayer.music;

import java.util.LinkedHashMap;

public class MusicPlayerKeeper extends MusicManager {
    /**
     * Insertion order is kept, so releaseAll visits players in the order they were added; adding a
     * player whose id is already present replaces the stored one.
     */
    private LinkedHashMap<String, AbsMusicPlayer> players = new LinkedHashMap<>();
    private MusicPlayerFactory musicPlayerFactory = new MusicPlayerFactory();

    public MusicPlayerFactory getMusicPlayerFactory() {
        // Runs only if the field was cleared; it recreates the factory and wires this keeper in
        // again as its manager.
        if (musicPlayerFactory == null) {
            musicPlayerFactory = new MusicPlayerFactory();
            musicPlayerFactory.setMusicManager(MusicPlayerKeeper.this);
        }
        return musicPlayerFactory;
    }

    public MusicPlayerKeeper() {
        musicPlayerFactory.setMusicManager(MusicPlayerKeeper.this);
    }

    public void setUseSystem(boolean isUseSystem) {
        getMusicPlayerFactory().setUseSystem(isUseSystem);
    }

    /**
     * 将音乐播放器添加到队列中
     *
     * @param player 音乐播放器
     */
    public void add(AbsMusicPlayer player) {
        if (player != null) {
            players.put(player.getId(), player);
        }
    }

    /**
     * 清除某个播放器
     */
    private void removePlayerById(String id) {
        if (players.containsKey(id)) {
            players.remove(id);
        }
    }

    /**
     * 获取该id对应的播放器
     *
     * @param id 播放器的id
     * @return AbsMusicPlayer
     */
    public AbsMusicPlayer getMusicPlayerById(String id) {
        if (players.containsKey(id)) {
            return players.get(id);
        }
        return null;
    }

    public void releaseAll() {
        for (AbsMusicPlayer player : players.values()) {
            player.stopBackgroundMusic();
            player.release();
        }
        players.clear();
    }

    public void release(AbsMusicPlayer player) {
        if (player != null) {
            player.release();
            removePlayerById(player.getId());
        }
    }
}
