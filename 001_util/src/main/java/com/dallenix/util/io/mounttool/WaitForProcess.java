package com.dallenix.util.io.mounttool;

/**
 * Concrete Thread running towards calling the waitFor method of a process.
 * The status of the Process can be later known by calling its
 * exitValue() method but only when the Thread has completed.
 *
 */
public class WaitForProcess extends Thread {

	//----------------------------------------------------------------------
	// Attributes

	/**
	 * The process object we are running towards completion of.
	 */
	private Process process_;

	//----------------------------------------------------------------------
	// Public API

	/**
	 * Create a new object
	 *
	 * @param p The process object we will ask to "waitfor".
	 */
	public WaitForProcess(Process p) {
		super();
		this.process_=p;
	}

	/**
	 * Waits until the process completes successfully or abnormally.
	 * The "exitValue()" method can be safely called when the thread terminate.
	 */
	public void run() {
		try {
			// Interruption ends the thread quietly while the process may still run, so exitValue
			// can then throw IllegalThreadStateException.
			this.process_.waitFor();
		}
		catch(InterruptedException e) {}
	}
}
