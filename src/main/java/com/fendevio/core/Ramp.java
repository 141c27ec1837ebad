package com.fendevio.core;

import java.util.Locale;

/**
 * Value that moves toward a target, cycles between two endpoints, or plays a bit pattern. Callers
 * call update with increasing times and read current.
 */
public class Ramp
{
	/**
	 * Shapes the motion of a cycle. Phase is a time offset into one period, and a negative phase
	 * means cycling has not started yet.
	 */
	public interface TransferFunction
	{
		double velocityAtPhase(int phase, double displacement);
		double nextEndpointAtPhase(int phase, double from, double to);
		int incrementPhaseOverDuration(int phase, long duration);
		long durationUntilNextPhaseTransition(int phase);
	}

	/**
	 * One period is rampUp, holdUp, rampDown and holdDown in that order. The four must sum to more
	 * than zero, or incrementPhaseOverDuration divides by zero.
	 */
	public static class SimpleToggleTransferFunction implements TransferFunction
	{
		public final int rampUp, holdUp, rampDown, holdDown;

		public SimpleToggleTransferFunction(int rampUp, int holdUp, int rampDown, int holdDown)
		{
			this.rampUp = rampUp;
			this.holdUp = holdUp;
			this.rampDown = rampDown;
			this.holdDown = holdDown;
		}

		@Override
		public double velocityAtPhase(int phase, double displacement)
		{
			if (displacement == 0)
			{
				return 0;
			}
			double Dt;
			// Before cycling starts, the speed uses the mean ramp time. For example, ramps of 100
			// and 300 cover the distance in 200.
			if (phase < 0)
			{
				Dt = (rampUp+rampDown)/2.0;
			}
			else if (phase < rampUp)
			{
				Dt = rampUp;
			}
			else if (phase < rampUp+holdUp)
			{
				return 0;
			}
			else if (phase < rampUp+holdUp+rampDown)
			{
				Dt = rampDown;
			}
			else
			{
				return 0;
			}
			// The speed covers the whole displacement in one ramp: a displacement of 1.0 over a
			// rampUp of 100 gives 0.01 per time unit.
			return displacement/Dt;
		}

		@Override
		public double nextEndpointAtPhase(int phase, double from, double to)
		{
			// Ramp up and hold up head for to; ramp down and hold down head back to from.
			return (phase < rampUp+holdUp) ? to : from;
		}

		@Override
		public int incrementPhaseOverDuration(int phase, long duration)
		{
			// Wraps within one period: with a period of 400, phase 350 plus 100 gives 50.
			return (int)((phase+duration)%(rampUp+holdUp+rampDown+holdDown));
		}

		@Override
		public long durationUntilNextPhaseTransition(int phase)
		{
			if (phase < 0)
			{
				return 0;
			}
			// Zero-length segments are skipped, so any phase inside the period gets a positive
			// result. A negative or out-of-range phase gives zero.
			if ((rampUp > 0) && (phase < rampUp))
			{
				return (rampUp-phase);
			}
			if ((holdUp > 0) && (phase < rampUp+holdUp))
			{
				return (rampUp+holdUp-phase);
			}
			if ((rampDown > 0) && (phase < rampUp+holdUp+rampDown))
			{
				return (rampUp+holdUp+rampDown-phase);
			}
			if ((holdDown > 0) && (phase < rampUp+holdUp+rampDown+holdDown))
			{
				return (rampUp+holdUp+rampDown+holdDown-phase);
			}
			return 0;
		}
	}

	/**
	 * cyclePhase -1 means still moving to cycleFrom. A cycleCount below zero cycles forever.
	 */
	private int cyclePhase;
	private int cycleCount;
	private double cycleFrom;
	private double cycleTo;

	/**
	 * patternMsb -1 means no pattern is set. patternEnd -1 means the pattern never ends.
	 */
	private int patternBits;
	private int patternMsb;
	private long patternStart;
	private double patternSign;
	private long patternEnd;

	public TransferFunction transferFunction;

	public double current;

	private double previous;
	private double target;
	private long time;

	public Ramp(TransferFunction transferFunction, double initial, long startTime)
	{
		this.current = initial;
		this.transferFunction = transferFunction;
		this.previous = initial;
		this.target = initial;
		this.time = startTime;
		this.cycleCount = 0;
		this.cyclePhase = 0;
		this.cycleFrom = Double.NaN;
		this.cycleTo = Double.NaN;
		this.patternBits = 0;
		this.patternMsb = -1;
		this.patternStart = -1;
		this.patternSign = -1;
		this.patternEnd = -1;
	}

	public void set(double target, long startTime)
	{
		this.target = target;
		this.time = startTime;
		this.cycleCount = 0;
		// -1 so that the plain approach to target uses the average ramp speed.
		this.cyclePhase = -1;
		this.cycleFrom = Double.NaN;
		this.cycleTo = Double.NaN;
		this.patternBits = 0;
		this.patternMsb = -1;
		this.patternStart = -1;
		this.patternEnd = -1;
	}

	public void cycle(int cycleCount, double from, double to, double target, long time)
	{
		this.cycleCount = cycleCount;
		this.cycleFrom = from;
		this.cycleTo = to;
		this.target = target;
		this.time = time;
		// Cycling starts at once only when current already sits on from; otherwise current
		// approaches from first.
		if (from != this.current)
		{
			this.cyclePhase = -1;
		}
		else
		{
			this.cyclePhase = 0;
		}

		this.patternBits = 0;
		this.patternMsb = -1;
		this.patternStart = -1;
		this.patternSign = -1;
		this.patternEnd = -1;
	}

	public void pattern(int cycleCount, int bits, int msb, long time, double sign)
	{
		this.set(0, time);
		this.current = 0;
		this.cycleCount = cycleCount;
		this.patternBits = bits;
		this.patternMsb = msb;
		this.patternStart = time;
		this.patternSign = sign;
		if (cycleCount < 0)
		{
			this.patternEnd = -1;
		}
		else
		{
			// Each cycle is one off slot plus patternMsb+1 bit slots of 1000 ms each. With msb 7
			// and 3 cycles, the pattern ends 27000 ms after start.
			this.patternEnd = time+cycleCount*1000*(patternMsb+2);
		}
	}

	public boolean update(long time)
	{
		// While a pattern is set, pattern mode takes precedence over cycling.
		if (this.patternMsb >= 0)
		{
			return updatePattern(time);
		}
		else
		{
			return updateCycle(time);
		}
	}

	private boolean updatePattern(long time)
	{
		// If we have been given a pattern to print rather than an smooth ramp from a to b.
		// We just step through printing it in at some fixed period
		final long dt = time-patternStart;
		this.time = time;

		if ((patternEnd > 0) && (time >= patternEnd))
		{
			// If we're done then just switch off.
			if (current != 0.0)
			{
				current = 0.0;
				return true;
			}
			else
			{
				return false;
			}
		}

		// c counts 1000 ms slots since start, t is the slot within a cycle, and sx is the ms
		// within that slot. Slot t from 1 reads bit msb-(t-1), so the top bit plays first: msb 3
		// with bits 1010 plays 1, 0, 1, 0.
		final int c = (int)(dt/1000L);
		final int t = c%(patternMsb+2);
		final int sx = (int)(dt%1000L);

		// print the pattern one bit per 1000ms period, preceded by an off period

		if (t == 0)
		{
			// If we're on the initial bit, we want to be off.
			target = 0;
		}
		else if ((patternBits >> (patternMsb - (t-1)) & 1) == 0)
		{
			// If we want a zero bit then we'll wait for 300ms with no output,
			// then ramp up to full in 100ms from 300 to 400ms on the timeline,
			// then hold until 600ms, ramp down to zero from 600 to 700.
			// and then switch off the remainder of the time.
			if (sx < 300)
			{
				target = 0;
			}
			else if (sx < 400)
			{
				target = (sx-300)/100.0;
			}
			else if (sx < 600)
			{
				target = 1.0;
			}
			else if (sx < 700)
			{
				target = (700-sx)/100.0;
			}
			else
			{
				// plus what ever time is left...
				target = 0;
			}
		}
		else
		{
			// For ones, we'll print two short bursts: each ramps up to full power in 100ms,
			// holds for 100ms and ramps down again in 100ms, with off time in between.
			if (sx < 200)
			{
				target = 0;
			}
			else if (sx < 300)
			{
				target = (sx-200)/100.0;
			}
			else if (sx < 400)
			{
				target = 1.0;
			}
			else if (sx < 500)
			{
				target = (500-sx)/100.0;
			}
			else if (sx < 600)
			{
				target = 0;
			}
			else if (sx < 700)
			{
				target = (sx-600)/100.0;
			}
			else if (sx < 800)
			{
				target = 1.0;
			}
			else if (sx < 900)
			{
				target = (900-sx)/100.0;
			}
			else
			{
				target = 0;
			}
		}

		// multiply the pattern by the sign
		if ((target *= patternSign) != current)
		{
			// Returns true only when the output actually changes.
			current = target;
			return true;
		}
		return false;
	}

	/**
	 * Advance towards the target position within a given the elapsed time since this method was last called.
	 *
	 * @param time the current time in milliseconds - must be greater than the value used when the value was previously called. Note that passing identical values implies that zero time has elapsed and therefore no change should take place.
	 * @return true if the current value changed.
	 */
	private boolean updateCycle(long time)
	{
		// The time elapsed since the previous update is spent across as many phases as it reaches.
		final long dt = time-this.time;
		this.time = time;
		long budget = dt;

		double c0 = this.current;
		if (cycleCount != 0)
		{
			if (cyclePhase >= 0)
			{
				while (budget > 0)
				{
					// at most, step to the next state transition
					final long timeToPhaseTransition = transferFunction.durationUntilNextPhaseTransition(cyclePhase);
					// A step never crosses a phase boundary, so each step uses a single segment's
					// speed.
					final long step = Math.min(timeToPhaseTransition, budget);
					final double e0 = transferFunction.nextEndpointAtPhase(cyclePhase, cycleFrom, cycleTo);
					final double v1 = transferFunction.velocityAtPhase(cyclePhase, Math.abs(e0-this.previous));
					this.cyclePhase = transferFunction.incrementPhaseOverDuration(cyclePhase, step);
					// instead of simply continuing, we need to factor in the higher velocity that we're going to next.
					final double v2 = transferFunction.velocityAtPhase(this.cyclePhase, Math.abs(transferFunction.nextEndpointAtPhase(this.cyclePhase, cycleFrom, cycleTo)-this.previous));

					// Uses the faster of this phase and the next, so a hold phase, whose speed is
					// zero, does not stall just before a ramp.
					c0 = step(c0, transferFunction.nextEndpointAtPhase(this.cyclePhase, this.cycleFrom, this.cycleTo), Math.max(v1, v2), step);

					// if we've fully ramped up or down then move to the target without timeout.
					if (step == timeToPhaseTransition)
					{
						// Landing on a boundary snaps to the endpoint just reached, so rounding
						// does not build up across cycles. previous becomes the base for the next
						// distance.
						this.previous = c0 = e0;
					}

					budget -= step;
					if (cyclePhase == 0)
					{
						// A period ends when the phase wraps to zero, and negative counts never
						// run out. On the last cycle, the leftover budget goes to the final
						// approach below.
						if (cycleCount > 0)
						{
							cycleCount--;
							if (cycleCount == 0)
							{
								cyclePhase = -1;
								break;
							}
						}
					}
				}
			}
			else
			{
				// go the from end of the range...
				// NOTE: we have to use the cycleFrom value rather than the local c0
				// otherwise we still cycle back and forth while we're ramping up to the
				// from value.
				c0 = step(c0, cycleFrom, transferFunction.velocityAtPhase(0, Math.abs(cycleFrom-this.previous)), dt);

				// Exact equality holds because step clamps onto its target. Time left over after
				// arriving is not carried into the cycle.
				if (c0 == cycleFrom)
				{
					// if we finished ramping to the from point then we can
					// start cycling
					cyclePhase = 0;
					this.previous = c0 = cycleFrom;
				}
			}
		}

		if ((cycleCount == 0) && (c0 != this.target))
		{
			// The speed comes from the remaining distance on each call, so calls shorter than the
			// ramp time close only part of the gap. With a ramp time of 100 and calls every 50,
			// the gap halves on each call.
			final double v = transferFunction.velocityAtPhase(cyclePhase, Math.abs(this.target-c0));
			c0 = step(c0, this.target, v, budget);
			// if we've fully ramped up or down then move to the target without timeout.
			if (c0 == this.target)
			{
				this.previous = c0 = this.target;
			}
		}

		if (this.current != c0)
		{
			this.current = c0;
			return true;
		}

		return false;
	}

	public String toString()
	{
		if (patternMsb >= 0)
		{
			if (cycleCount > 0)
			{
				return String.format(Locale.ROOT, "At %s, printing bit pattern %s with %d cycle(s) to go", Numbers.toString(current), Bits.toString(patternBits, patternMsb), cycleCount);
			}
			else
			{
				return String.format(Locale.ROOT, "At %s, printing bit pattern %s", Numbers.toString(current), Bits.toString(patternBits, patternMsb));
			}
		}
		else if (cycleCount > 0)
		{
			return String.format(Locale.ROOT, "At %s, cycling between [%s, %s] at phase %d with %d cycle(s) to go", Numbers.toString(current), Numbers.toString(cycleFrom), Numbers.toString(cycleTo), cyclePhase, cycleCount);
		}
		else
		{
			return String.format(Locale.ROOT, "At %s, trending towards %s", Numbers.toString(current), Numbers.toString(target));
		}
	}

	/**
	 * Moves by velocity*dt toward target and clamps at it, never overshooting. At the target it
	 * returns c0 unchanged.
	 */
	private static double step(double c0, double target, double velocity, long dt)
	{
		final double dx = (velocity*dt);
		if (c0 < target)
		{
			if ((c0 += dx) > target)
			{
				c0 = target;
			}
		}
		else if (c0 > target)
		{
			if ((c0 -= dx) < target)
			{
				c0 = target;
			}
		}
		return c0;
	}
}
