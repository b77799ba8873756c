/*
 * Holds one shared Random, seeded from the clock when the class loads, for the download code.
 */
package com.sellatec.download;

import java.util.Random;

/** 下载库公用工具 */
public class Helpers {
	public static Random sRandom = new Random(System.currentTimeMillis());
}
