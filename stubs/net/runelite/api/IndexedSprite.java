// Stand-in for the host game client's API (no registry serves it): plain in-memory behaviour.
package net.runelite.api;

/** A palette sprite, as the chat's mod icons are. */
public class IndexedSprite
{
	private byte[] pixels;
	private int[] palette;
	private int width, height, originalWidth, originalHeight, offsetX, offsetY;

	public byte[] getPixels() { return pixels; }
	public void setPixels(byte[] pixels) { this.pixels = pixels; }
	public int[] getPalette() { return palette; }
	public void setPalette(int[] palette) { this.palette = palette; }
	public int getWidth() { return width; }
	public void setWidth(int width) { this.width = width; }
	public int getHeight() { return height; }
	public void setHeight(int height) { this.height = height; }
	public int getOriginalWidth() { return originalWidth; }
	public void setOriginalWidth(int originalWidth) { this.originalWidth = originalWidth; }
	public int getOriginalHeight() { return originalHeight; }
	public void setOriginalHeight(int originalHeight) { this.originalHeight = originalHeight; }
	public int getOffsetX() { return offsetX; }
	public void setOffsetX(int offsetX) { this.offsetX = offsetX; }
	public int getOffsetY() { return offsetY; }
	public void setOffsetY(int offsetY) { this.offsetY = offsetY; }
}
