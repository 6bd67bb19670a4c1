/*
 * Supplies the calling thread's ThreadLocalRandom as the Random for RandomWrapper users, so each
 * thread gets its own generator.
 */
package app.random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import kotlin.jvm.internal.Intrinsics;

import app.randomness.RandomWrapper;

public final class ThreadLocalRandomProvider extends RandomWrapper {
    @Override
    public Random getRandom() {
        ThreadLocalRandom current = ThreadLocalRandom.current();
        Intrinsics.checkNotNullExpressionValue(current, "current()");
        return current;
    }
}
