package obhd.hd.particles;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Writes the particle config files the code reads from ParticleConfigs.DIR (under target/home). */
final class ParticleFiles
{
	static final String CAPE_SPARKLE = "{\"id\":403,\"colourStart\":\"#FFFFFFFF\",\"colourEnd\":\"#FFFFFFFF\",\"sizeMin\":163840,"
		+ "\"sizeMax\":163840,\"speedMin\":262144,\"speedMax\":262144,\"lifeMin\":40,\"lifeMax\":50,\"rateMin\":640,\"rateMax\":640}";

	private ParticleFiles()
	{
	}

	static Path write(String name, String text)
	{
		try
		{
			Path p = ParticleConfigs.DIR.resolve(name);
			Files.createDirectories(p.getParent());
			Files.writeString(p, text);
			return p;
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	static void dev(boolean on)
	{
		try
		{
			Files.createDirectories(ParticleConfigs.DIR);
			if (on)
			{
				write(".dev", "");
			}
			else
			{
				Files.deleteIfExists(ParticleConfigs.DIR.resolve(".dev"));
			}
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
