/*
 * Reads the number of CPU cores from the kernel's sysfs list of present cores.
 */
package com.mobile.bizo.videolibrary;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class CpuInfo {
	private static final String CPU_PRESENT_FILE = "/sys/devices/system/cpu/present";

	/**
	 * Counts the cores listed in the kernel's "present" file, e.g. "0-3,6" gives 5. Returns 0 when
	 * the count is unknown.
	 */
	public static int getCoreCount() {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(CPU_PRESENT_FILE));
			try {
				String line = reader.readLine();
				return line != null ? countCores(line.trim()) : 0;
			} finally {
				reader.close();
			}
		} catch (IOException | RuntimeException e) {
			return 0;
		}
	}

	/**
	 * Sums each comma-separated range, e.g. "4-7" adds 4 and a single "6" adds 1.
	 */
	protected static int countCores(String ranges) {
		int count = 0;
		for (String range : ranges.split(",")) {
			String[] bounds = range.split("-");
			int first = Integer.parseInt(bounds[0].trim());
			int last = bounds.length > 1 ? Integer.parseInt(bounds[1].trim()) : first;
			count += last - first + 1;
		}
		return count;
	}
}
