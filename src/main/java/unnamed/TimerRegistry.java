/*
 * Provides one shared registry that maps Holder objects to PendingEntry records, each with a key,
 * a count and a scheduled future. The map compares keys by identity, so two equal but distinct
 * holders get separate entries.
 */
package unnamed;

import java.util.IdentityHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

public final class TimerRegistry {
	public static final TimerRegistry instance = new TimerRegistry(new TimerClock() {
	});

	public ScheduledExecutorService scheduler;
	public final IdentityHashMap<Holder<?>, PendingEntry> entries = new IdentityHashMap<>();

	public TimerRegistry(TimerClock monotonicClock) {
	}

	public interface Holder<T> {
		T get();

		void set(T value);
	}

	public static final class PendingEntry {
		public final Object key;
		public int refCount;
		public ScheduledFuture<?> future;

		public PendingEntry(Object key) {
			this.key = key;
		}
	}
}
