// Stand-in for the VK SDK (VK sign-in and wall posts), which no registry serves: the wall is a list in memory.
package com.vk.sdk.api;

import java.util.ArrayList;
import java.util.List;

public class VKApi {

	/** The messages posted to the wall, oldest first. */
	public static final List<String> WALL_POSTS = new ArrayList<String>();

	public static Wall wall() {
		return new Wall();
	}

	public static class Wall {
		public VKRequest post(VKParameters params) {
			return new VKRequest(params);
		}
	}
}
