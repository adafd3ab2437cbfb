/*
 * Finds the highest CPU clock in kHz by reading each core's cpufreq/cpuinfo_max_freq under
 * /sys/devices/system/cpu, with firstLine opening and closing each file. Only when no core yields
 * a value does it scan /proc/cpuinfo, and -1 comes back when both sources fail.
 */
package com.seltatia.projectx.xb;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

// CPU最高频率 (kHz)
public class CPUHelper {

	// The highest cpuinfo_max_freq of the cores; else the highest "cpu MHz" of /proc/cpuinfo; else -1.
	public static int getCPUMaxFreqKHz() {
		int max = -1;
		File[] cpus = new File("/sys/devices/system/cpu").listFiles();
		if (cpus != null) {
			for (File cpu : cpus) {
				String freq = firstLine(new File(cpu, "cpufreq/cpuinfo_max_freq"));
				if (freq != null) {
					max = Math.max(max, Integer.parseInt(freq.trim()));
				}
			}
		}
		if (max == -1) {
			try {
				BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						if (line.startsWith("cpu MHz")) {
							// Parses the number after the colon, so "cpu MHz : 1800.000" gives
							// 1800.0, which is rounded to 1800000 kHz.
							double mhz = Double.parseDouble(line.substring(line.indexOf(':') + 1).trim());
							max = Math.max(max, (int) Math.round(mhz * 1000));
						}
					}
				} finally {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return max;
	}

	/**
	 * Returns null both for a missing file and for any read error, so directory entries without
	 * cpufreq are skipped.
	 */
	private static String firstLine(File file) {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			try {
				return reader.readLine();
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
