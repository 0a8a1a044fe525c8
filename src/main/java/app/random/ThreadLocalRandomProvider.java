package app.random;

import app.checks.ParamChecks;
import app.platform.RandomSource;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ThreadLocalRandomProvider extends RandomSource {
	@Override
	public final Random getRandom() {
		// current() is bound to the calling thread, so the returned Random must not be shared
		// across threads.
		ThreadLocalRandom tlr = ThreadLocalRandom.current();
		ParamChecks.checkNotNull(tlr, "current()");

		return tlr;
        }
}
