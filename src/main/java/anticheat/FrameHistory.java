/*
 * Keeps a bounded window of recent movement frames, each holding a client displacement, a tick
 * index and a transaction value. push appends a frame and evicts the oldest once more than eight
 * are held. get counts backwards from the newest frame, and latest returns the newest frame or
 * null.
 */
package anticheat;

import java.util.ArrayDeque;
import java.util.Iterator;

public final class FrameHistory {
	private static final int maxFrames = 8;

	public static final class MovementFrame {
		public final double clientDx;
		public final double clientDy;
		public final double clientDz;
		public final int tickIndex;
		public final long transaction;

		public MovementFrame(double clientDx, double clientDy, double clientDz, int tickIndex, long transaction) {
			this.clientDx = clientDx;
			this.clientDy = clientDy;
			this.clientDz = clientDz;
			this.tickIndex = tickIndex;
			this.transaction = transaction;
		}
	}

	private final ArrayDeque<MovementFrame> frames = new ArrayDeque<>();

	public void push(double clientDx, double clientDy, double clientDz, int tickIndex, long transaction) {
		this.frames.addLast(new MovementFrame(clientDx, clientDy, clientDz, tickIndex, transaction));

		// Trims from the front so at most maxFrames remain; since each push adds one frame, the
		// loop removes at most one.
		while (this.frames.size() > maxFrames) {
			this.frames.pollFirst();
		}

	}

	public MovementFrame get(int ticksBack) {
		if (!this.frames.isEmpty() && ticksBack >= 0) {
			// ticksBack 0 is the newest frame; with 8 frames, ticksBack 7 gives index 0 (the
			// oldest) and ticksBack 8 gives -1, so null is returned.
			int index = this.frames.size() - 1 - ticksBack;
			if (index < 0) {
				return null;
			} else {
				int i = 0;
				Iterator iterator = this.frames.iterator();

				while (iterator.hasNext()) {
					MovementFrame frame = (MovementFrame)iterator.next();
					if (i++ == index) {
						return frame;
					}
				}

				return null;
			}
		} else {
			return null;
		}
	}

	public MovementFrame latest() {
		return this.frames.isEmpty() ? null : this.frames.peekLast();
	}

	public int size() {
		return this.frames.size();
	}

	public void clear() {
		this.frames.clear();
	}
}
