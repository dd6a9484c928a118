/*
 * Static helpers that clamp a float or int into a range and linearly map a value from one range
 * onto another.
 */
package com.learn.draw.sub.config;

import java.nio.ByteBuffer;

public class MathUtils {
	private final static ByteBuffer buffer = ByteBuffer.allocate(4);
	
	public static float clamp(float n, float min, float max) {
		return Math.min(max, Math.max(n, min));
	}
	public static int clampInt(int n, int min, int max) {
		return Math.min(max, Math.max(n, min));
	}
	public static float remap(float n, float leftPoint, float rightPoint, float newMin, float newMax) {
		// Example: remap(5, 0, 10, 100, 200) gives 100 + 0.5 * 100 = 150.
		return newMin + (n - leftPoint) / (rightPoint - leftPoint) * (newMax - newMin);
	}
}
