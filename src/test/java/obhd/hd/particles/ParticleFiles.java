/*
 * Test helper that writes particle config files into ParticleConfigs.DIR and turns the dev marker
 * file on or off.
 */
package obhd.hd.particles;

import java.nio.file.Path;

import ob530.Dumps;

/** Writes the particle config files the code reads from ParticleConfigs.DIR (under target/home). */
final class ParticleFiles
{
	/**
	 * Other tests derive emitters from this text by string replace, so "\"id\":403", "#FFFFFFFF"
	 * and "\"rateMin\":640" must stay in it verbatim.
	 */
	static final String CAPE_SPARKLE = "{\"id\":403,\"colourStart\":\"#FFFFFFFF\",\"colourEnd\":\"#FFFFFFFF\",\"sizeMin\":163840,"
		+ "\"sizeMax\":163840,\"speedMin\":262144,\"speedMax\":262144,\"lifeMin\":40,\"lifeMax\":50,\"rateMin\":640,\"rateMax\":640}";

	private ParticleFiles()
	{
	}

	static Path write(String name, String text)
	{
		Path p = ParticleConfigs.DIR.resolve(name);
		Dumps.write(p, text);
		return p;
	}

	static void dev(boolean on)
	{
		if (on)
		{
			write(".dev", "");
		}
		else
		{
			// Deleting a marker that is not there is ignored, since File.delete just returns
			// false.
			ParticleConfigs.DIR.resolve(".dev").toFile().delete();
		}
	}
}
