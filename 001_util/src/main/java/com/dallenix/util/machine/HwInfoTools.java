/*
 * Wraps one hardware-info string and reads or replaces its named sections (description, default
 * OS, constraints, connections, disks) through KeyParser, and each setter stores the string
 * KeyParser returns back into hwInfo. The connections and disks sections are read the same way one
 * level down: a "count" key gives the number of entries, and keys "0", "1", ... give each entry,
 * which getAllDiskDescs collects into an array.
 */
package com.dallenix.util.machine;

import com.dallenix.util.string.KeyParser;

public class HwInfoTools {

    /**
     * Looked up inside the connections or disks section rather than in hwInfo itself, so sharing
     * the value "count" with diskCountMarker causes no clash.
     */
    private static final String connCountMarker = "count";
    private static final String diskCountMarker = "count";

    private static final String connectionsPropMarker = "CN";
    private static final String constraintPropMarker = "CS";
    private static final String harddiskPropMarker = "HD";
    private static final String defOSPropMarker = "OS";
    private static final String descriptorPropMarker = "Desc";


    /**
     * Holds the whole hardware description; every getter parses it afresh and every setter
     * replaces it, so toString reflects all earlier setter calls.
     */
    private String hwInfo;

    public String[] getAllDiskDescs() {
	getDisks();
	int count = getDiskDescCount();
	// -1 means the count key was missing or not an integer, and that gives null rather than an
	// empty array; a count of 0 gives an empty array.
	if (count == -1) {
	    return null;
	}
	String[] descs = new String[count];
	for (int i = 0; i < count; i++) {
	    descs[i] = getDiskDesc(i);
	}
	return descs;
    }

    public HwInfoTools() {
	 hwInfo = "Type=HwInfo";
    }
    
    public HwInfoTools(String str) {
	hwInfo = str;
    }

    public String getConnectionDesc(int index) {
	return KeyParser.get(getConnections(), 
			     String.valueOf(index)
			     );
    }

    /**
     * Returns -1 when the connections section has no count or its value is not a valid integer,
     * for example "two".
     */
    public int getConnectionDescCount() {
	String count = KeyParser.get(getConnections(), 
				     connCountMarker
				     );
	if (count != null) {
	    try {
		return Integer.parseInt(count);
	    }
	    catch (NumberFormatException nfe) {
		// ignore, falls through to -1
	    }
	}
	return -1;
    }

    public String getConnections() {
	return KeyParser.get(hwInfo, connectionsPropMarker);
    }

    public String getConstraints() {
	return KeyParser.get(hwInfo, constraintPropMarker);
    }

    public String getDefaultOS() {
	return KeyParser.get(hwInfo, defOSPropMarker);
    }

    public String getDesc() {
	return KeyParser.get(hwInfo, descriptorPropMarker);
    }

    public String getDiskDesc(int index) {
	return KeyParser.get(getDisks(), String.valueOf(index));
    }

    public int getDiskDescCount() {
	String count = KeyParser.get(getDisks(), diskCountMarker);
	if (count != null) {
	    try {
		return Integer.parseInt(count);
	    }
	    catch (NumberFormatException nfe) {
		// ignore, falls through to -1
	    }
	}
	return -1;
    }

    public String getDisks() {
	return KeyParser.get(hwInfo, harddiskPropMarker);
    }

    public void setConnections(String connections) {
	hwInfo = KeyParser.set(hwInfo, connectionsPropMarker, connections);
    }

    public void setConstraints(String constr) {
	hwInfo = KeyParser.set(hwInfo, constraintPropMarker, constr);
    }

    public void setDefaultOS(String os) {
	hwInfo = KeyParser.set(hwInfo,defOSPropMarker, os);
    }

    public void setDesc(String desc) {
	hwInfo = KeyParser.set(hwInfo, descriptorPropMarker, desc);
    }

    public void setDisks(String disks) {
	hwInfo = KeyParser.set(hwInfo,harddiskPropMarker,disks);
    }

    public String toString() {
	return hwInfo;
    }

}
