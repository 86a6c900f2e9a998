package com.dallenix.util.string.devconsole;

import com.dallenix.util.io.devconsole.DeviceConnection;
import com.dallenix.util.io.devconsole.ReadNotReadyException;

import java.io.IOException;
import java.util.Arrays;

/**
**
* A few tools for data communications over DeviceConnections.
*
 * @see com.dallenix.util.io.devconsole.DeviceConnection
 *
 **/
public abstract class DeviceConnectionTools {

	/**
 	 *	Returns the default wait time from DeviceConnectionTools (from the concrete) subclass.
	**/
	protected abstract long getDefaultWaitTimeMillis();

	/**
 	 *	Returns the default wait granuality time from DeviceConnectionTools (from the concrete) subclass.
	**/
	protected abstract long getDefaultWaitGranMillis();

	/**
 	 *	Returns the default max wait time from DeviceConnectionTools (from the concrete) subclass.
	**/
	protected abstract long getDefaultMaxWaitTimeMillis();

	/**
 	 *	Returns the default wait ambiguous time from DeviceConnectionTools (from the concrete) subclass.
	**/
	protected abstract long getDefaultAmbWaitTimeMillis();

	/**
	 * Debug dump of a circular buffer from begOff up to endOff, wrapping at bufSize. CR, NUL,
	 * space and LF are printed as bracketed codes, for example "[13]". The do-while prints at
	 * least one character, so begOff == endOff dumps the whole buffer. When pBig is true only the
	 * newline is printed.
	 */
	private void printSizedBuffer(char buffer[], int begOff, int endOff, int bufSize, boolean pBig) {
		//DEBUG
		// print the composite buffer
		if (!pBig){
			int idx = begOff;
			do {
				if ((buffer[idx] != (char)13) && (buffer[idx] != (char)0) && (buffer[idx] != (char)32) && (buffer[idx] != (char)10)) System.out.print(buffer[idx]);
				else System.out.print("["+((int)(buffer[idx]))+"]");
				idx = (idx + 1) % bufSize;
			} while (idx != endOff);
		}
		System.out.println("");
	}

    /**
     * Reads a line of characters from the DeviceConnection.
	 <br/><br/><code><b>public String readLine(DeviceConnection devConn) throws IOException;</b></code>
     * @param devConn The device connection you're talking to.
	 * @return The string.
     * @exception IOException Thrown if there is an error with the device or
          if the device has gone idle.
     **/
	 public String readLine(DeviceConnection devConn) throws IOException {
		int ch = 0;

		// waitTime is an idle deadline that moves forward after every read. waitMaxTime is an
		// absolute cap that never moves, so a steady trickle of characters still ends at the max
		// wait time.
		long startTime = System.currentTimeMillis();
		long waitTime = startTime + getDefaultWaitTimeMillis();
		long waitMaxTime = startTime + getDefaultMaxWaitTimeMillis();
		String returnStr = "";
		while ((startTime < waitTime) && (startTime < waitMaxTime)){
			try {
				ch = devConn.readNonBlock();

				// The idle deadline moves only when the read did not throw ReadNotReadyException,
				// meaning a character or end of stream arrived.
				waitTime = startTime + getDefaultWaitTimeMillis();
				if (ch != -1) {
					// '\n' and '\0' end the line, '\r' is skipped
					if((char)ch == '\n' || (char)ch == 0) {
					    return returnStr;
					}
					else if ((char)ch != '\r')
					    returnStr = returnStr + (char)ch;
				}
				else
					throw new IOException("Connection broken while reading a line with the connection " + devConn.toString() + ".");
			}

			catch (IOException e) {
				// IOExceptions, including the broken-connection one above, propagate unchanged.
				// Only ReadNotReadyException is absorbed.
				throw e;
			}
			// if no data on the stream, just go to the next
			catch (ReadNotReadyException e) {
				// No data yet: sleep one granularity step instead of spinning on readNonBlock.
				try{Thread.sleep(getDefaultWaitGranMillis());}catch(Exception e2){}
			}
			startTime = System.currentTimeMillis();
		} // END: while not finished reading data
        // timeout
		if (returnStr.equals("")) throw new IOException("Timeout while reading a line with the connection " + devConn.toString() + ".");		
		// On a timeout a partial line without terminator is still returned. Only an empty buffer
		// turns the timeout into an IOException.
		return returnStr;
	}

/********************************************************************************
	Waits for waitStr and then writes replyStr (if not null) to the connection,
	with the default timeout and wait times
*********************************************************************************/
public void expectReply(DeviceConnection devConn_p, String waitStr, String replyStr) throws IOException{
	expectReply(devConn_p, waitStr, replyStr, getDefaultWaitTimeMillis(), getDefaultWaitGranMillis());
}

/********************************************************************************
	Waits for waitStr and then writes replyStr (if not null) to the connection.
*********************************************************************************/
public void expectReply(DeviceConnection devConn_p, String waitStr, String replyStr, long waitTimeMillis, long waitGranMillis) throws IOException{
		// With a single wait string a match always returns index 0. A timeout or broken connection
		// throws from waitFor before the switch is reached.
		int wait = waitFor(devConn_p, new String[] {waitStr}, waitTimeMillis, waitGranMillis);
		switch (wait){
			case 0:
				// allow the consumer to send absolutely nothing for the reply
				if (replyStr != null) devConn_p.write(replyStr);
				break;
			default: throw new IOException("Expected string \""+waitStr+"\" not encountered. Reply \""+replyStr+"\" not given to connection " + devConn_p.toString() + ".");
		}
	}

/********************************************************************************
	Drain the DeviceConnection with the default timeout and wait times
*********************************************************************************/
public void drain(DeviceConnection devConn) throws IOException{
		// We're waiting with the default timeout of whatever extensor class has.
		drain(devConn, getDefaultWaitTimeMillis(), getDefaultWaitGranMillis());
	}

/********************************************************************************
	Swallows all data from a connection, until the timeout has expired
	or somebody disconnected the connect on the other side.
	If waitTimeMillis = 0, the routine will only time out at max timeout.
*********************************************************************************/
public void drain(DeviceConnection devConn, long waitTimeMillis, long waitGranMillis) throws IOException{
		long startTime = System.currentTimeMillis();
		long waitTime = startTime + waitTimeMillis;
		// Unlike readLine, draining ends silently on timeout or end of stream. It throws only when
		// the read itself fails.
		long waitMaxTime = startTime + getDefaultMaxWaitTimeMillis();
		int returnStr;
		boolean terminated = false;
		
		// Read and discard data until the stream ends or a timeout expires.
		while ((!terminated) &&
			(((startTime < waitTime) || (waitTimeMillis == 0)) && (startTime < waitMaxTime))
			){

			try {
				returnStr = devConn.readNonBlock();
				// Any data restarts the idle timeout, so a device that keeps talking is drained
				// until the max wait time.
				waitTime = startTime + waitTimeMillis; // retrigger the timeout alert
				if (returnStr == -1) terminated = true;
			}
			catch (IOException e) {
				throw e;
			}
			catch (ReadNotReadyException e){ // don't burn too much CPU
				try{Thread.sleep(waitGranMillis);}catch(Exception e0){};
			}

			startTime = System.currentTimeMillis();
		}
	}

/********************************************************************************
	sortWaitStrArray - sorts an array alphanumerically, and preserves the
	position of elements in a parallel array.
*********************************************************************************/
private int[] sortWaitStrArray(String wStrArr[]) {
	// initialize array and fill with number of elements
	int intOrigIdArr[] = new int[wStrArr.length];
	// Exchange sort that reorders wStrArr in place and swaps the index array in step. The result
	// maps sorted position to original index. Example: {"b","a","ab"} becomes {"a","ab","b"} and
	// returns {1,2,0}.
	for (int i=0; i<wStrArr.length; i++) intOrigIdArr[i] = i;
	String sTmp;
	for (int i=0; i<wStrArr.length; i++) {
		for (int j=i+1; j<wStrArr.length; j++) {
			if (wStrArr[i].compareTo(wStrArr[j]) > 0) {
				// sort wStrArr
				sTmp = wStrArr[i]; wStrArr[i] = wStrArr[j]; wStrArr[j] = sTmp;
				// retain original id's into array: this is needed if we have to return a pointer to the original
				// index into wStrArr: i.e. unsorted index.
				int iTmp = intOrigIdArr[i]; intOrigIdArr[i] = intOrigIdArr[j]; intOrigIdArr[j] = iTmp;
			}
		}
	}
	return intOrigIdArr;
}

/********************************************************************************
	Waits for a number of strings from devConn with the default timeout
*********************************************************************************/
public int waitFor(DeviceConnection devConn, String wStrArr[]) throws IOException{
	return waitFor(devConn, wStrArr, getDefaultWaitTimeMillis(), getDefaultWaitGranMillis());
}

/********************************************************************************
	Waits for a number of strings from devConn.
 	Returns the index into wStrArr of the string that was found. If the found
 	string is a prefix of another wait string, the routine keeps reading (up to
 	the ambiguity wait time) to see whether the longer string follows.
*********************************************************************************/
public int waitFor(DeviceConnection devConn, String wStrArr[], long waitTimeMillis, long waitGranMillis) throws IOException{
		int ch;
		String ambCandidate;

		// Store the set of strings in their sorted form.
		String strSet[];
		int origIdx[];
		// wStrArr must not be empty: the single-string branch below writes element 0. Several
		// strings are copied first, so sorting never reorders the caller's array.
		if (wStrArr.length>1) {
			strSet = new String[wStrArr.length];
			for (int i=0 ; i<strSet.length ; i++) strSet[i]=wStrArr[i];

			// keep the original index of each sorted string
			origIdx = sortWaitStrArray(strSet);
		} else {
			strSet = wStrArr;
			origIdx = new int[1]; origIdx[0] = 0;
		}

		// Build an array that specifies whether the element at position i
		// of the sorted set is a prefix of the next element of the set: in that
		// case the final decision is postponed until the longer string is
		// either matched or ruled out.
		boolean stringIncludesStringArr[] = new boolean[wStrArr.length];
		if (wStrArr.length>1) {
			for (int i=0; i<wStrArr.length-1; i++) {
				// After sorting, a string is checked only against its immediate successor.
				// Example: {"ab","abcd"} gives {true,false}.
				stringIncludesStringArr[i] = strSet[i+1].startsWith(strSet[i]);
			}
			stringIncludesStringArr[wStrArr.length-1] = false;
		}else stringIncludesStringArr[0]=false;

		// Lengths of the strings and the length of the longest one
		int strLen[]; strLen = new int[wStrArr.length];
		int longestString = 0;
		for (int i=0 ; i<strLen.length ; i++) {
			strLen[i] = strSet[i].length();
			if (strSet[i].length() > longestString) longestString = strSet[i].length();
		}

		// The next variables keep track of a prefix match while waiting
		// for a longer string.
		int matchLen = 0;
		int matchIdx = 0;
		int longIdx = 0; // in mode 1: the longer string being matched
		int mode = 0; // 0: plain matching, 1: matched a prefix of a longer string

		// the variables below define the circular buffer for incoming characters
		char block[] = new char[longestString];
		int bufferHead = 0;
		int bufferTail = 0;
		// firstChar tells an empty buffer from a full one, since head == tail in both cases.
		boolean firstChar = true;
		// Zero-filled slots keep a string from matching before enough characters have arrived,
		// unless the string itself contains NUL characters.
		Arrays.fill(block, (char)0);

		// The variable below stores the characters that arrive at the input after a
		// string has been matched that is a prefix of a longer one, while the longer
		// one is still being matched. For example, let's assume the sets {ab, abcd}: while
		// receiving the string "abc", we have to keep track of the string "c".
		ambCandidate = "";

		// A few helper variables:
		long waitDefTime = getDefaultAmbWaitTimeMillis();
		long startTime = System.currentTimeMillis();
		long waitTime = startTime + waitTimeMillis;
		long waitMaxTime = startTime + getDefaultMaxWaitTimeMillis();
		long ambWaitTime = startTime + waitDefTime;

		// Now look for one of the set of strings, store the incoming data and
		// and match it accordingly.

		while ((((mode == 0) && (startTime < waitTime)) || ((mode != 0) && (startTime < ambWaitTime)))
			&& (startTime < waitMaxTime)            // we have not waited too long
			) {

			try{
				ch = devConn.readNonBlock();

				// refresh timers - we just got data
				waitTime = startTime + waitTimeMillis;
				// In mode 1 each new character restarts the ambiguity wait. The longer string is
				// given up after getDefaultAmbWaitTimeMillis of silence.
				ambWaitTime = startTime + waitDefTime;

				if (ch == -1) throw new IOException("Connection broken in "+devConn.toString());

				switch (mode){
				case 0:
					// put the char into the composite circular buffer
					// at the head of the buffer ONLY IF BUFFER NOT EMPTY
					if (!firstChar) if (bufferHead == bufferTail) bufferTail = (bufferTail + 1) % longestString;
					block[bufferHead] = (char)ch;
					bufferHead = (bufferHead+1) % longestString;
					firstChar = false;

					// For any of the strings
					for (int i=0; i<strLen.length; i++) {
						String curStr = strSet[i];
						// Offset of the last strLen[i] characters. Example: longestString 4,
						// bufferHead 1, length 2 gives (4+1-2)%4 = 3, so block[3] and block[0] are
						// compared.
						int curOff =  (longestString + bufferHead - strLen[i])% longestString ;
						boolean mismatch = false;
						boolean hasReachedHead= false;

						// compare the end of the circular buffer with the string
						int j=0;
						while (	j < strLen[i] &&
								!mismatch       &&
								!hasReachedHead
						){
							if (block[curOff] != curStr.charAt(j)) mismatch = true;
							curOff=(curOff+1)%longestString;
							hasReachedHead=(curOff == bufferHead);
							j++;
						}
						// j == strLen[i] ensures every character of the string was compared.
						if (!mismatch && j == strLen[i])  { // if matching has succeeded
							// The loop keeps scanning after a prefix match, so a later non-prefix
							// string that ends at the same character still returns at once.
							if (stringIncludesStringArr[i]) {
								// the string is a prefix of the next one: go to mode 1
								// and see whether the longer string follows.
								matchLen = strLen[i];
								// matchLen counts how many characters of the longer string are
								// already matched, starting with the whole prefix.
								matchIdx = i;
								longIdx = i+1;
								ambCandidate = "";
								mode = 1;
							}else{
								return origIdx[i];
							}
						} // end: found string

					} // end FOR: look for which string is here

					break;
				case 1:
					String wholeStr = strSet[longIdx];
					// Mode 1 of operation. Matching the longer string.
					ambCandidate += (char)ch;

					// The next expected character of the longer string is checked. If it differs,
					// a later string with the same prefix (sorted, these follow it) that goes on with
					// this character is matched instead. There is no search for a fresh start
					// inside mode 1.
					if (wholeStr.charAt(matchLen) != (char)ch) {
						String got = wholeStr.substring(0, matchLen) + (char)ch;
						for (int k = longIdx+1; k < strSet.length && strSet[k].startsWith(strSet[matchIdx]); k++) {
							if (strSet[k].startsWith(got)) {
								longIdx = k;
								wholeStr = strSet[k];
								break;
							}
						}
					}
					if (wholeStr.charAt(matchLen) == (char)ch) {
						if (++matchLen == strLen[longIdx]) {
							// the longer string was matched
							if (!stringIncludesStringArr[longIdx]) {
								return origIdx[longIdx];
							}
							// it is itself a prefix of the next string: keep on matching
							matchIdx = longIdx;
							longIdx++;
							ambCandidate = "";
						}
					}else{
						// the longer string did not follow: give back the extra
						// characters and return the shorter match
						devConn.pushBack(ambCandidate);
						return origIdx[matchIdx];
					}
					break;
				default:
					throw new IOException("Parse error.");
				}

			}
			catch (IOException e) { // found an error along the way => stop reading.
				throw e;
			}
			catch (ReadNotReadyException e){ // don't burn too much CPU
				try {
					Thread.sleep(waitGranMillis);
				}
				catch (Exception e2) {
				}
			}
			startTime = System.currentTimeMillis();
		}

		// Timed out while waiting for the longer string: the prefix match still counts, and what
		// came after it is given back.
		if (mode == 1) {
			// timed out while waiting for a longer string: return the shorter match
			devConn.pushBack(ambCandidate);
			return origIdx[matchIdx];
		}

		throw new IOException("Timeout while waiting for input from the connection " + devConn.toString());
	}
}
