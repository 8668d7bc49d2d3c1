package com.player.data;

import com.player.data.panoramas.BackMusic;
import com.player.data.panoramas.PanoramaData;

import java.util.ArrayList;
import java.util.List;

/**
 * 全局数据: everything parsed from one scene XML (&lt;DetuVr&gt;).
 */
public class ManagerData {

	public String basePath;
	/**
	 * Null when the XML has no &lt;settings&gt;.
	 */
	public Settings settings;
	/**
	 * Starts non-null with an empty list, so a scene XML without scenes still gives an empty
	 * panoramalist.
	 */
	public Scenes scenes = new Scenes();
	/**
	 * Music of the whole tour, or null.
	 */
	public BackMusic backmp3;

	public static class Settings {
		/**
		 * Name of the scene played first (&lt;settings init&gt;).
		 */
		public String panoinit = "";
	}

	public static class Scenes {
		/**
		 * In document order; the first one plays when panoinit names none.
		 */
		public List<PanoramaData> panoramalist = new ArrayList<PanoramaData>();
	}

}
