package ob530;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Writes the files tests lay out under user.home: the look file, the dump tables, particle configs. */
public final class Dumps
{
	private Dumps()
	{
	}

	/**
	 * These write under the real user.home and replace any file already there.
	 */
	public static void look(String look)
	{
		write(Paths.get(System.getProperty("user.home"), ".loki", "look.txt"), look);
	}

	public static void dump(String dir, String file, String text)
	{
		write(Paths.get(System.getProperty("user.home"), "rsmod", ".data", "dumps", dir, file), text);
	}

	public static void write(Path path, String text)
	{
		try
		{
			// Parents are made first so a fresh home works. writeString replaces the whole file,
			// in UTF-8.
			Files.createDirectories(path.getParent());
			Files.writeString(path, text);
		}
		catch (IOException e)
		{
			// Wrapped unchecked so tests can call this without declaring IOException.
			throw new UncheckedIOException(e);
		}
	}
}
