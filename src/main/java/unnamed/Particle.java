package unnamed;

// one particle of a SpriteGroup
public class Particle
{
	/**
	 * Every field starts at zero and dead at false until the owner sets it.
	 */
	int x, y,
		velX, velY,
		age,
		lifespan,
		frame,
		bounces;
	boolean dead;
}
