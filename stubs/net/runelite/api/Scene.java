// Stand-in for the host game client's API (no registry serves it): plain in-memory behaviour.
package net.runelite.api;

/**
 * The loaded map: 104x104 tiles from (baseX, baseY), held in an extended array with the scene at
 * offset 40. Ground is loaded 8 more tiles a side per expanded-map-loading step; the rest of the
 * extended array stays void. Heights are per tile corner, negative upwards.
 */
public class Scene
{
	public static final int SIZE = 104;
	private static final int OFFSET = 40;
	private static final int EXTENDED_SIZE = SIZE + 2 * OFFSET;

	private final int baseX, baseY;
	private final boolean instance;
	private final Tile[][][] extendedTiles = new Tile[4][EXTENDED_SIZE][EXTENDED_SIZE];
	private final int[][][] heights = new int[4][SIZE + 1][SIZE + 1];

	public Scene(int baseX, int baseY, int expandedChunks, boolean instance)
	{
		this.baseX = baseX;
		this.baseY = baseY;
		this.instance = instance;
		for (int x = 0; x <= SIZE; x++)
		{
			for (int y = 0; y <= SIZE; y++)
			{
				heights[0][x][y] = groundHeight(baseX + x, baseY + y);
			}
		}
		int reach = Math.min(OFFSET, (instance ? 0 : expandedChunks) * 8);
		for (int x = -reach; x < SIZE + reach; x++)
		{
			for (int y = -reach; y < SIZE + reach; y++)
			{
				int wx = baseX + x, wy = baseY + y;
				int hsl = 10 << 10 | 4 << 7 | (40 + ((wx * 7 + wy * 13) & 15));
				// A patch of shaped (sandy) ground south-east of the scene's middle; the rest is flat paint.
				boolean shaped = x >= 56 && x < 59 && y >= 48 && y < 51;
				extendedTiles[0][x + OFFSET][y + OFFSET] = new Tile(this, 0, x, y, shaped ? null : new SceneTilePaint(hsl, hsl),
					shaped ? new SceneTileModel(new int[]{7 << 10 | 3 << 7 | 70, 7 << 10 | 3 << 7 | 64}) : null);
			}
		}
		// One tile whose own paint is not drawn (12345678), under a bridge tile that carries its ground.
		Tile under = new Tile(this, 0, 50, 49, new SceneTilePaint(0, 12345678), null);
		under.setBridge(new Tile(this, 1, 50, 49, new SceneTilePaint(5 << 10 | 3 << 7 | 35, 5 << 10 | 3 << 7 | 35), null));
		extendedTiles[0][50 + OFFSET][49 + OFFSET] = under;
	}

	/** Gently rolling ground, the same for a world tile whatever scene loads it. */
	private static int groundHeight(int worldX, int worldY)
	{
		return (int) (-40 * Math.sin(worldX / 6.0) - 30 * Math.cos(worldY / 9.0)) - 80;
	}

	public int getBaseX() { return baseX; }
	public int getBaseY() { return baseY; }
	public boolean isInstance() { return instance; }
	public Tile[][][] getExtendedTiles() { return extendedTiles; }

	/** The loaded tile at scene coordinates, or null. */
	public Tile getTile(int plane, int sceneX, int sceneY)
	{
		if (sceneX < 0 || sceneY < 0 || sceneX >= SIZE || sceneY >= SIZE)
		{
			return null;
		}
		return extendedTiles[plane][sceneX + OFFSET][sceneY + OFFSET];
	}

	/** Corner height at scene corner (x, y), clamped into the scene. */
	public int cornerHeight(int plane, int x, int y)
	{
		return heights[plane][Math.max(0, Math.min(SIZE, x))][Math.max(0, Math.min(SIZE, y))];
	}
}
