/*
 * Times one interval with System.nanoTime. start() records the start and clears any earlier
 * result, stop() closes the interval, and the elapsed time can be read only after both.
 */
package com.calremex.torrent.downloader;

/**
 * Measures the time between start() and stop().
 */
public class Profiler {
	private long startTime, stopTime;
	private boolean running = false, measured = false;

	public void start() {
		startTime = System.nanoTime();
		running = true;
		measured = false;
	}

	public void stop() {
		if (running) {
			stopTime = System.nanoTime();
			running = false;
			measured = true;
		}
	}

	public boolean isRunning() {
		return running;
	}

	public double getElapsedInSeconds() throws ProfilerException {
		if (!measured) {
			throw new ProfilerException(running ? "Profiler is still running" : "Profiler was not started");
		}
		// Converts nanoseconds to seconds: 1500000000 gives 1.5.
		return (stopTime - startTime) / 1e9;
	}
}
