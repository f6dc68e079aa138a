package com.calbetra;

/**
 * Options for the filemanagger to run with.
 * 
 */
public class SelectionMode {

	/**
	 * Mode for selecting a single, existing file.
	 */
	public final static int MODE_OPEN = 1;
	/**
	 * Mode for selecting a new or existing file.
	 */
	public final static int MODE_CREATE = 0;
	
	/**
	 * Mode for selecting a directory.
	 */
	public final static int MODE_OPEN_FOLDER = 2;
}
