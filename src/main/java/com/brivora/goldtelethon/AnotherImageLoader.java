package com.brivora.goldtelethon;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * A second image loader, with a loading engine of its own, for the large appeal images.
 */
public class AnotherImageLoader extends ImageLoader {

	private volatile static AnotherImageLoader instance;

	public static AnotherImageLoader getInstance_2() {
		if (instance == null) {
			synchronized (AnotherImageLoader.class) {
				if (instance == null)
					instance = new AnotherImageLoader();
			}
		}
		return instance;
	}
}
