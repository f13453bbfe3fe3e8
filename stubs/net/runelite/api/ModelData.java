// Stand-in for the host game client's API (no registry serves it): plain in-memory behaviour.
package net.runelite.api;

/** An unlit model: vertices, triangles and one 16-bit HSL colour per face. */
public class ModelData
{
	private final float[] verticesX, verticesY, verticesZ;
	private final int[] faceIndices1, faceIndices2, faceIndices3;
	private final short[] faceColors;
	private final byte[] faceTransparencies, faceRenderPriorities;
	private final short[] faceTextures;

	public ModelData(float[] verticesX, float[] verticesY, float[] verticesZ,
		int[] faceIndices1, int[] faceIndices2, int[] faceIndices3, short[] faceColors,
		byte[] faceTransparencies, byte[] faceRenderPriorities, short[] faceTextures)
	{
		this.verticesX = verticesX;
		this.verticesY = verticesY;
		this.verticesZ = verticesZ;
		this.faceIndices1 = faceIndices1;
		this.faceIndices2 = faceIndices2;
		this.faceIndices3 = faceIndices3;
		this.faceColors = faceColors;
		this.faceTransparencies = faceTransparencies;
		this.faceRenderPriorities = faceRenderPriorities;
		this.faceTextures = faceTextures;
	}

	public short[] getFaceColors()
	{
		return faceColors;
	}

	/** A copy whose vertex arrays are its own, so lighting or moving it leaves this one alone. */
	public ModelData cloneVertices()
	{
		return new ModelData(verticesX.clone(), verticesY.clone(), verticesZ.clone(),
			faceIndices1, faceIndices2, faceIndices3, faceColors,
			faceTransparencies, faceRenderPriorities, faceTextures);
	}

	/**
	 * Lights each face from its normal: the face lightness is scaled by ambient plus the
	 * contrast-weighted cosine to the light direction (x, y, z). Marker faces (transparency -1)
	 * are not drawn, so their third colour is -2; every other face is flat-shaded (third colour -1).
	 */
	public Model light(int ambient, int contrast, int x, int y, int z)
	{
		int n = faceIndices1.length;
		int[] c1 = new int[n], c2 = new int[n], c3 = new int[n];
		double ll = Math.sqrt((double) x * x + y * y + z * z);
		for (int f = 0; f < n; f++)
		{
			int a = faceIndices1[f], b = faceIndices2[f], c = faceIndices3[f];
			double e1x = verticesX[b] - verticesX[a], e1y = verticesY[b] - verticesY[a], e1z = verticesZ[b] - verticesZ[a];
			double e2x = verticesX[c] - verticesX[a], e2y = verticesY[c] - verticesY[a], e2z = verticesZ[c] - verticesZ[a];
			double nx = e1y * e2z - e1z * e2y, ny = e1z * e2x - e1x * e2z, nz = e1x * e2y - e1y * e2x;
			double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
			double cos = nl == 0 || ll == 0 ? 0 : (nx * x + ny * y + nz * z) / (nl * ll);
			int hsl = faceColors[f] & 0xFFFF;
			// All faces are flat-shaded here, unlike the client, which shades smooth faces per
			// vertex and keeps -1 for faces marked flat.
			int intensity = ambient + (int) (cos * contrast / 8);
			int lightness = Math.max(2, Math.min(126, (hsl & 127) * intensity >> 7));
			c1[f] = c2[f] = (hsl & ~127) | lightness;
			c3[f] = faceTransparencies != null && faceTransparencies[f] == -1 ? -2 : -1;
		}
		return new Model(verticesX.clone(), verticesY.clone(), verticesZ.clone(),
			faceIndices1, faceIndices2, faceIndices3, c1, c2, c3,
			faceTransparencies, faceRenderPriorities, faceTextures);
	}
}
