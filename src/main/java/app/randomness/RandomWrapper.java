package app.randomness;

import java.util.Random;

/**
 * A source of random numbers backed by a platform Random, which subclasses supply.
 */
public abstract class RandomWrapper {
    public abstract Random getRandom();
}
