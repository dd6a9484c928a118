/*
 * Splits a bitmap into separate see-through regions (alpha at or below a threshold) and turns each
 * one into a mask bitmap. loadBitmap marks opaque pixels, then labelRegions scans row by row and
 * flood-fills each unlabeled see-through pixel with a new short label. For each label it records,
 * in positions, the region's mask grown by 2 pixels and clipped to the bitmap, with its top-left
 * corner. cropRegionAt and getRegionBitmap paint a stored mask into a full-size pixel buffer and
 * return it as a PosBitmap. The arrays are reused across loadBitmap calls while the size stays the
 * same.
 */
package com.learn.draw.sub.export;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.learn.draw.sub.data.ArrayPos;
import com.learn.draw.sub.data.PosBitmap;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class SpriteSegmenter {

	/**
	 * True where alpha exceeds the threshold; these pixels bound every fill.
	 */
	private boolean[][] opaque;

	/**
	 * Holds only the pixels reached by the latest floodFill, because each fill clears it first.
	 */
	private boolean[][] filled;

	private Stack<Point2> stack;

	private int[] pixels;

	/**
	 * Region number per pixel, indexed [x][y]; 0 means opaque or not yet labeled.
	 */
	private short[][] labels;

	/**
	 * Maps each label to its grown mask and the mask's top-left in bitmap coordinates.
	 */
	private Map<Short, ArrayPos> positions;

	private int width;

	private int height;

	public SpriteSegmenter(Bitmap bitmap, boolean strict) {
		loadBitmap(bitmap, strict);
	}

	/**
	 * Labels start at 1 because 0 marks unlabeled pixels.
	 */
	private void labelRegions() {
		short label = 1;
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				if (labels[i][j] == 0 && !opaque[i][j]) {
					floodFill(i, j, label);
					// bounding box of the filled region
					int x1 = width - 1;
					int x2 = 0;
					int y1 = j;
					int y2 = height - 1;
					boolean willSwitchLineNext = true;
					// Scans rows downward from the seed row to find the extent x1..x2 and a bottom
					// row y2, stopping at the first later row with no filled pixel. The seed row
					// always continues because the flag starts true.
					for (int y = y1; y < height; y++, willSwitchLineNext = false) {
						boolean lastWasHit = false;
						int x;
						for (x = 0; x < width - 1; x++) {
							if (filled[x][y]) {
								willSwitchLineNext = true;
								if (!lastWasHit) {
									lastWasHit = true;
									if (x < x1) x1 = x;
								}
							} else {
								if (lastWasHit) {
									if (x > x2) x2 = x - 1;
									lastWasHit = false;
								}
							}
						}
						if (filled[x][y]) {
							if (x > x2) x2 = x;
							willSwitchLineNext = true;
						} else if (lastWasHit) {
							if (x - 1 > x2) x2 = x - 1;
						}
						if (willSwitchLineNext) continue;
						y2 = y;
						break;
					}
					// The +5 adds 2 margin cells per side plus 1 for the inclusive range: x1 = 10
					// and x2 = 14 give 5 + 4 = 9 columns.
					int sw = x2 - x1 + 5;
					int sh = y2 - y1 + 5;
					boolean[][] temp = new boolean[sw][sh];
					boolean[][] temp2 = new boolean[sw][sh];
					for (int x = x1; x <= x2; x++) {
						// The box is copied into temp at offset (2, 2), leaving room for the
						// growth.
						System.arraycopy(filled[x], y1, temp[x - x1 + 2], 2, y2 - y1 + 1);
					}
					// w + 2 and h + 2 equal temp's full size, so the grow loop covers every cell.
					int w = temp.length - 2;
					int h = temp[0].length - 2;
					// grow the region by 2 pixels in each direction
					for (int x = 0; x < w + 2; x++) {
						for (int y = 0; y < h + 2; y++) {
							temp2[x][y] = grown(temp, x, y);
						}
					}
					// The loop reads temp and writes temp2, so newly set cells do not spread
					// further in the same pass.
					temp = temp2;
					int ux1 = 0;
					int uy1 = 0;
					int ux2 = temp.length - 1;
					int uy2 = temp[0].length - 1;
					boolean crop = false;
					// trim the margin where it falls outside the bitmap
					if (x1 - 2 < 0) {
						// With x1 = 0 the margin starts 2 columns left of the bitmap, so ux1 = 2
						// drops them.
						ux1 = 2 - x1;
						crop = true;
					}
					if (x2 + 2 >= width) {
						// ux2 starts at x2 - x1 + 4; with width 100 and x2 = 99 it drops 99 - 100
						// + 3 = 2 columns.
						ux2 -= x2 - width + 3;
						crop = true;
					}
					if (y1 - 2 < 0) {
						uy1 = 2 - y1;
						crop = true;
					}
					if (y2 + 2 >= height) {
						uy2 -= y2 - height + 3;
						crop = true;
					}
					if (crop) {
						boolean[][] crop2 = new boolean[ux2 - ux1 + 1][uy2 - uy1 + 1];
						for (int x = ux1; x <= ux2; x++) {
							System.arraycopy(temp[x], uy1, crop2[x - ux1], 0, uy2 - uy1 + 1);
						}
						temp = crop2;
					}
					// Mask index 0 sits at x1 - 2, so adding ux1 skips any columns dropped by the
					// crop; rows work the same way.
					ArrayPos pos = new ArrayPos(temp, x1 - 2 + ux1, y1 - 2 + uy1);
					positions.put(label, pos);
					label++;
				}
			}
		}
	}

	/**
	 * Spreads only along the row and column, forming a plus shape: a single set cell at (2,2) sets
	 * (0..4,2) and (2,0..4), which is 9 cells with the diagonals left clear.
	 */
	private static boolean grown(boolean[][] a, int x, int y) {
		for (int d = -2; d <= 2; d++) {
			if (x + d >= 0 && x + d < a.length && a[x + d][y]) return true;
			if (y + d >= 0 && y + d < a[0].length && a[x][y + d]) return true;
		}
		return false;
	}

	/**
	 * A null bitmap is ignored and the previous state is kept.
	 */
	public void loadBitmap(Bitmap bitmap, boolean strict) {
		if (bitmap == null) return;
		this.width = bitmap.getWidth();
		this.height = bitmap.getHeight();
		// On a size change, every array tied to the old size is dropped; filled and pixels are
		// rebuilt lazily.
		if (opaque == null || opaque.length != width || opaque[0].length != height) {
			opaque = new boolean[width][height];
			labels = null;
			filled = null;
			pixels = null;
		}
		if (positions == null) positions = new HashMap<Short, ArrayPos>();
		if (labels == null) {
			labels = new short[width][height];
		} else {
			for (int x = 0; x < width; x++) {
				for (int y = 0; y < height; y++) {
					labels[x][y] = 0;
				}
			}
		}
		// Strict mode counts only alpha 255 as opaque; otherwise any alpha above 100 is opaque.
		short alphaThreshold = strict ? (short) 254 : (short) 100;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				opaque[x][y] = Color.alpha(bitmap.getPixel(x, y)) > alphaThreshold;
			}
		}
		labelRegions();

	}

	/**
	 * Returns null outside the bitmap or on an opaque pixel (label 0). Otherwise the region's mask
	 * is written in color into the shared buffer at the region's own offset with width as stride,
	 * so createBitmap reads just the mask rectangle.
	 */
	public PosBitmap cropRegionAt(int x, int y, int color) {
		if (x < 0 || y < 0 || x >= labels.length || y >= labels[0].length) return null;
		short label = labels[x][y];
		if (label == 0) return null;
		ArrayPos pos = positions.get(label);
		boolean[][] output = pos.getArray();
		if (pixels == null) {
			pixels = new int[width * height];
		}
		// A region at (3,2) in a 10-wide bitmap starts at 23, and each mask row adds 10.
		int offset = pos.getY() * width + pos.getX();
		for (short y2 = 0; y2 < output[0].length; y2++, offset += width) {
			int p = offset;
			for (short x2 = 0; x2 < output.length; x2++, p++) {
				if (output[x2][y2]) {
					pixels[p] = color;
				} else {
					pixels[p] = 0x00000000;
				}
			}
		}
		return new PosBitmap(pos.getX(), pos.getY(), Bitmap.createBitmap(pixels, pos.getY() * width + pos.getX(), width, output.length, output[0].length, Bitmap.Config.ARGB_8888), false);
	}

	/**
	 * Works like cropRegionAt, but looks the region up by label and paints it opaque black.
	 */
	public PosBitmap getRegionBitmap(Short labelNumber) {
		ArrayPos pos = positions.get(labelNumber);
		boolean[][] output = pos.getArray();
		if (pixels == null) {
			pixels = new int[width * height];
		}
		int offset = pos.getY() * width + pos.getX();
		for (short y = 0; y < output[0].length; y++, offset += width) {
			int p = offset;
			for (short x = 0; x < output.length; x++, p++) {
				if (output[x][y]) {
					pixels[p] = 0xFF000000;
				} else {
					pixels[p]=0x00000000;
				}
			}
		}
		return new PosBitmap(pos.getX(), pos.getY(), Bitmap.createBitmap(pixels, pos.getY() * width + pos.getX(), width, output.length, output[0].length, Bitmap.Config.ARGB_8888), false);
	}

	/**
	 * Out-of-range positions report 0, the same value as unlabeled pixels.
	 */
	public Short getLabel(int x, int y) {
		if (x < 0 || y < 0 || x >= labels.length || y >= labels[0].length)
			return 0;
		return labels[x][y];
	}

	/**
	 * Scanline fill. Each popped seed extends left and right across see-through pixels of its row,
	 * marks them filled and labeled, then pushes seeds for the neighbouring rows. labelRegions
	 * reads filled right after this to measure the region.
	 */
	public void floodFill(int posX, int posY, short label) {
		if (filled == null) {
			filled = new boolean[width][height];
		} else {
			for (Integer x = 0; x < width; x++) {
				for (Integer y = 0; y < height; y++) {
					filled[x][y] = false;
				}
			}
		}

		if (stack == null) {
			stack = new Stack<Point2>();
		} else {
			stack.clear();
		}

		stack.push(new Point2(posX, posY));

		while (!stack.isEmpty()) {

			final Point2 point = stack.pop();

			if (filled[point.column][point.row]) continue;

			int y = point.row;

			// scan left until an opaque pixel or the bitmap edge
			int left = point.column - 1;
			try {
				while (!opaque[left][y]) {
					left--;
				}
			} catch (Exception e) {
			}
			// The scan stops either on an opaque pixel or when the index leaves the array and
			// throws, so this steps back onto the last see-through pixel: a see-through column 0
			// gives left = -1, and then 0.
			left++;

			// scan right until an opaque pixel or the bitmap edge
			int right = point.column + 1;
			try {
				while (!opaque[right][y]) {
					right++;
				}
			} catch (Exception e) {
			}
			right--;

			for (int x2 = left; x2 <= right; x2++) {
				filled[x2][y] = true;
				labels[x2][y] = label;
			}

			// "Above" is row y + 1 in index order.
			boolean isLineAbove = y < height - 1;
			if (isLineAbove) {
				int above = y + 1;
				for (int x2 = left; x2 < right; x2++) {
					boolean isFill = !(opaque[x2][above] | filled[x2][above]);
					// seed the end of each fillable run that meets an opaque pixel
					if (opaque[x2 + 1][above] & isFill) {
						stack.push(new Point2(x2, above));
					}
				}
				// The run that reaches the right end never meets an opaque pixel inside the loop,
				// so it is seeded here.
				if (!(opaque[right][above] | filled[right][above])) {
					stack.push(new Point2(right, above));
				}
			}

			boolean isLineBelow = y > 0;
			if (isLineBelow) {
				int below = y - 1;
				for (int x2 = left; x2 < right; x2++) {
					boolean isFill = !(opaque[x2][below] | filled[x2][below]);
					if (opaque[x2 + 1][below] & isFill) {
						stack.push(new Point2(x2, below));
					}
				}
				if (!(opaque[right][below] | filled[right][below])) {
					stack.push(new Point2(right, below));
				}
			}
		}
	}

	/**
	 * Column and row of a pending fill seed.
	 */
	private class Point2 {
		public int column, row;

		public Point2(int column, int row) {
			this.column = column;
			this.row = row;
		}
	}
}
