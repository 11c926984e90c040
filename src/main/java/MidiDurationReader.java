/*
 * Computes a standard MIDI file's playing time in milliseconds by scanning every track once.
 * getDuration reads the header, then walks each track's events with readVarLen and skipFully,
 * while the position field counts the bytes consumed in the current track, and keeps the longest
 * track length in ticks. For tick-per-quarter timing it collects set-tempo events as tick and
 * tempo pairs, sorts them, and sums the time spent under each tempo. For SMPTE timing it divides
 * ticks by a fixed ticks-per-second rate.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a standard MIDI file and computes its playing time in milliseconds.
 */
public class MidiDurationReader {

	private DataInputStream input;
	private int position;
	private int trackLength;
	private int tempoCount;
	private int[] tempoEvents;

	public MidiDurationReader(InputStream is) {
		input = new DataInputStream(is);
	}

	public MidiDurationReader() {
	}

	public int getDuration() throws IOException {
		skipFully(input, 4);
		int headerSize = input.readInt();
		input.readShort();
		int trackCount = input.readShort();
		int timingInfo = input.readUnsignedShort();
		skipFully(input, headerSize - 6);

		long divisor;
		long ticksPerSecond;
		// A set high bit selects SMPTE timing; a frame rate of 29 is counted as 30.
		if ((timingInfo & 32768) != 0) {
			// SMPTE timing: frames per second times ticks per frame
			int framesPerSecond = 29 != (framesPerSecond = (timingInfo >> 8) & 127) ? framesPerSecond : 30;
			ticksPerSecond = framesPerSecond * (timingInfo & 255);
			divisor = 0L;
		} else {
			divisor = timingInfo;
			ticksPerSecond = 0L;
			tempoEvents = new int[64];
		}

		trackLength = 0;

		for (int track = 0; track < trackCount; track++) {
			input.readInt();
			int size = input.readInt();
			position = 0;

			int tick = 0;
			int running = 0;
			int eventId = 0;

			do {
				tick += readVarLen();
				boolean usesRunning = false;
				int c = input.readUnsignedByte();
				++position;
				// A data byte here means running status: the previous channel status is reused,
				// and having none is an error.
				if ((c & 128) == 0) {
					if ((running & 128) == 0)
						throw new IOException();
					c = running;
					usesRunning = true;
				}

				if ((c & 240) == 240) {
					// System exclusive bytes clear running status; meta events at 255 leave it.
					if (c <= 247)
						running = 0;
					int length;
					if (c == 255) {
						eventId = input.readUnsignedByte();
						++position;
						length = readVarLen();

						// set-tempo meta event
						if (eventId == 81 && tempoEvents != null) {
							int byteX = input.readUnsignedByte();
							int byteY = input.readUnsignedByte();
							int byteZ = input.readUnsignedByte();
							position += 3;
							length -= 3;

							if (tempoCount >= tempoEvents.length) {
								int[] v = new int[tempoCount << 1];
								System.arraycopy(tempoEvents, 0, v, 0, tempoCount);
								tempoEvents = v;
							}

							tempoEvents[tempoCount] = tick;
							// tempoCount is always even, so tempoCount | 1 is the next slot; each
							// event takes two ints, the tick and then the microseconds per quarter
							// note.
							tempoEvents[tempoCount | 1] = (byteX << 16) | (byteY << 8)
									| byteZ;
							tempoCount += 2;

						}
					} else {
						length = readVarLen();
					}
					skipFully(input, length);
					position += length;
				} else {
					running = c;
					int type = c & 0xf0;
					// Program change and channel pressure carry one data byte, others two; with
					// running status, c was already the first data byte.
					int dataLength = type != 192 && type != 208 ? 2 : 1;
					if (usesRunning) {
						dataLength--;
					}
					skipFully(input, dataLength);
					position += dataLength;
				}
			} while (eventId != 47);

			if (tick > trackLength) {
				trackLength = tick;
			}
			skipFully(input, size - position);

		}

		int duration;
		if (tempoEvents != null) {
			// Insertion sort of the pairs by tick, because each track appends its tempo events
			// after those of the earlier tracks.
			for (int idx = 2; idx < tempoCount; idx += 2) {
				for (int prev = idx - 2; prev >= 0 && tempoEvents[prev] > tempoEvents[prev + 2]; prev -= 2) {
					int t = tempoEvents[prev + 2];
					tempoEvents[prev + 2] = tempoEvents[prev];
					tempoEvents[prev] = t;
					int t2 = tempoEvents[prev + 3];
					tempoEvents[prev + 3] = tempoEvents[prev | 1];
					tempoEvents[prev | 1] = t2;
				}
			}
			int prevTick = 0;

			// turn absolute ticks into deltas
			for (int idx = 0; idx < tempoCount; idx += 2) {
				int tick = tempoEvents[idx];
				tempoEvents[idx] -= prevTick;
				prevTick = tick;
			}
			long millis = 0L;

			int microsPerQuarter = 500000;
			duration = trackLength;
			for (int idx = 0; idx < tempoCount; idx += 2) {
				duration -= tempoEvents[idx];
				millis += (long) tempoEvents[idx] * (long) microsPerQuarter;
				microsPerQuarter = tempoEvents[idx | 1];
			}
			// Ticks after the last tempo change use the last tempo; for example, 960 ticks at 480
			// per quarter with no tempo events give 960 * 500000 / 480000 = 1000 ms.
			millis += (long) duration * (long) microsPerQuarter;
			duration = (int) (millis / (divisor * 1000L));
		} else {
			duration = (int) (((long) trackLength * 1000L) / ticksPerSecond);
		}

		return duration;

	}

	private int readVarLen() throws IOException {
		int v = input.readUnsignedByte();
		++position;
		if ((v & 128) != 0) {
			v &= 127;
			int i;
			do {
				i = input.readUnsignedByte();
				++position;
				// Seven bits per byte, most significant first, so bytes 0x81 0x00 give 128.
				v = v << 7 | i & 127;
			} while ((i & 128) != 0);
		}
		return v;
	}

	private static void skipFully(InputStream input, int skipCount)
			throws IOException {
		while (skipCount > 0) {
			long skipped = input.skip(skipCount);
			if (skipped <= 0L) {
				throw new EOFException();
			}
			skipCount -= skipped;
		}
	}

}
