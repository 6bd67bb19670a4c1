package app.random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import app.checks.NullChecks;
import app.randomness.RandomWrapper;

public final class ThreadLocalRandomProvider extends RandomWrapper {
    @Override
    public Random getRandom() {
        // The returned Random belongs to the calling thread; fetch it on each use rather than
        // sharing it across threads.
        ThreadLocalRandom current = ThreadLocalRandom.current();
        NullChecks.checkNotNullValue(current, "current()");
        return current;
    }
}
