// Stand-in for the host game client's API (no registry serves it): plain in-memory behaviour.
package net.runelite.api;

/**
 * A lit model: vertices, triangles and per-vertex face colours. The arrays are the model's live
 * storage, so writes through the getters change what is drawn.
 */
public class Model
{
	private final float[] verticesX, verticesY, verticesZ;
	private final int[] faceIndices1, faceIndices2, faceIndices3;
	private final int[] faceColors1, faceColors2, faceColors3;
	private final byte[] faceTransparencies, faceRenderPriorities;
	private final short[] faceTextures;

	public Model(float[] verticesX, float[] verticesY, float[] verticesZ,
		int[] faceIndices1, int[] faceIndices2, int[] faceIndices3,
		int[] faceColors1, int[] faceColors2, int[] faceColors3,
		byte[] faceTransparencies, byte[] faceRenderPriorities, short[] faceTextures)
	{
		this.verticesX = verticesX;
		this.verticesY = verticesY;
		this.verticesZ = verticesZ;
		this.faceIndices1 = faceIndices1;
		this.faceIndices2 = faceIndices2;
		this.faceIndices3 = faceIndices3;
		this.faceColors1 = faceColors1;
		this.faceColors2 = faceColors2;
		this.faceColors3 = faceColors3;
		this.faceTransparencies = faceTransparencies;
		this.faceRenderPriorities = faceRenderPriorities;
		this.faceTextures = faceTextures;
	}

	public float[] getVerticesX() { return verticesX; }
	public float[] getVerticesY() { return verticesY; }
	public float[] getVerticesZ() { return verticesZ; }
	public int getVerticesCount() { return verticesX.length; }
	public int[] getFaceIndices1() { return faceIndices1; }
	public int[] getFaceIndices2() { return faceIndices2; }
	public int[] getFaceIndices3() { return faceIndices3; }
	public int getFaceCount() { return faceIndices1.length; }
	public int[] getFaceColors1() { return faceColors1; }
	public int[] getFaceColors2() { return faceColors2; }
	public int[] getFaceColors3() { return faceColors3; }
	public byte[] getFaceTransparencies() { return faceTransparencies; }
	public byte[] getFaceRenderPriorities() { return faceRenderPriorities; }
	public short[] getFaceTextures() { return faceTextures; }
}
