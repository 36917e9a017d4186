// Test stand-in for a sound card: one mixer whose SourceDataLine takes audio at real-time pace and discards it.
package rt;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.concurrent.locks.LockSupport;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/** Registered in META-INF/services/javax.sound.sampled.spi.MixerProvider (test classpath only). */
public final class NullMixer extends MixerProvider {

	/**
	 * Off unless a test turns it on (SoundTest): the other tests run as on a machine without a sound card, and do not
	 * pay for the synthesizers the game opens.
	 */
	public static volatile boolean enabled = false;

	private static final Mixer.Info INFO = new Mixer.Info("NullMixer", "rt", "silent test output", "1") {
	};

	public Mixer.Info[] getMixerInfo() {
		return enabled ? new Mixer.Info[] { INFO } : new Mixer.Info[0];
	}

	public Mixer getMixer(Mixer.Info info) {
		if (!enabled || info != INFO)
			throw new IllegalArgumentException("no such mixer: " + info);
		return proxy(Mixer.class);
	}

	/** Mixer or SourceDataLine whose methods do nothing, except the few a client of a real device relies on. */
	private static <T> T proxy(Class<T> type) {
		final AudioFormat[] format = new AudioFormat[1];
		return type.cast(Proxy.newProxyInstance(NullMixer.class.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			switch (m.getName()) {
			case "getMixerInfo":
				return INFO;
			case "isLineSupported":
				return ((Line.Info) a[0]).getLineClass() == SourceDataLine.class;
			case "getLine":
				if (((Line.Info) a[0]).getLineClass() != SourceDataLine.class)
					throw new IllegalArgumentException("no " + a[0]);
				return proxy(SourceDataLine.class);
			case "open":
				if (a != null && a.length > 0)
					format[0] = (AudioFormat) a[0];
				return null;
			case "getFormat":
				return format[0];
			case "write": // blocks as long as the bytes would take to play, as a real line does
				AudioFormat f = format[0];
				LockSupport.parkNanos((long) ((Integer) a[2] * 1e9 / (f.getFrameSize() * f.getFrameRate())));
				return a[2];
			case "equals":
				return p == a[0];
			case "hashCode":
				return System.identityHashCode(p);
			case "toString":
				return "NullMixer " + type.getSimpleName();
			}
			Class<?> r = m.getReturnType();
			return r == boolean.class ? false : r == int.class ? 0 : r == long.class ? 0L : r == float.class ? 0f
					: r.isArray() ? Array.newInstance(r.getComponentType(), 0) : null;
		}));
	}
}
