/*
 * Turns a byte count into a short display string, choosing a unit and rounding to two decimals
 * through roundToTwoDecimalNumber.
 */
package com.talletia.share.provide;

import java.math.BigDecimal;

public class AScomputeSize {

	private static final String TAG = "AScomputeSize";
	
	/*
	 * Formats a byte count for display in B, KB, MB or GB.
	 */
	public static String getDisplayVolume(long sizes) {
		// The long becomes a float through its decimal string, so very large counts keep only
		// about seven significant digits.
		float tempVolume = Float.parseFloat(sizes + "");
		String sizeStr = "";
		if (0.0 == tempVolume) {
			sizeStr = "0B";
		} else {
			int numberOfBytesInOneB = 1;
			// Units are powers of 1024; one GB is 1073741824, which still fits in an int.
			int numberOfBytesInOneKB = 1024 * numberOfBytesInOneB;
			int numberOfBytesInOneMB = 1024 * numberOfBytesInOneKB;
			int numberOfBytesInOneGB = 1024 * numberOfBytesInOneMB;
			
			String labelForOneB = "B";
			String labelForOneKB = "KB";
			String labelForOneMB = "MB";
			String labelForOneGB = "GB";
			
			// Tries GB first and drops to the next smaller unit while the value is under 0.5.
			// Example: 629145600 bytes is 0.586 GB, shown as 0.59GB; 1536 bytes is under 0.5 in GB
			// and MB but 1.5 in KB, giving 1.5KB.
			float tempDisplayVolume = tempVolume / numberOfBytesInOneGB;
			sizeStr = roundToTwoDecimalNumber(tempDisplayVolume)+ labelForOneGB;
			if (tempDisplayVolume < 0.5) {
				tempDisplayVolume = tempVolume / numberOfBytesInOneMB;
				sizeStr = roundToTwoDecimalNumber(tempDisplayVolume)
						+ labelForOneMB;
				if (tempDisplayVolume < 0.5) {
					tempDisplayVolume = tempVolume / numberOfBytesInOneKB;
					sizeStr = roundToTwoDecimalNumber(tempDisplayVolume)
							+ labelForOneKB;
					if (tempDisplayVolume < 0.5) {
						// Below 512 bytes the raw count is used, and since a float is
						// concatenated, 300 prints as 300.0B.
						tempDisplayVolume = tempVolume;
						sizeStr = roundToTwoDecimalNumber(tempDisplayVolume)
								+ labelForOneB;
					}

				}
			}
		}
		
		return sizeStr;
	}

	/*
	 * Keep two decimal places, rounding half up. Used for displaying sizes
	 * such as KB, MB, etc.
	 */
	public static float roundToTwoDecimalNumber(float originalData) {
		// new BigDecimal(float) takes the float's exact binary value, so rounding acts on that,
		// e.g. 0.125 becomes 0.13; the float result can print with fewer digits, such as 1.5.
		BigDecimal bigDecimal = new BigDecimal(originalData);
		BigDecimal result = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
		float roundToTwoDecimalNumberFloatData = result.floatValue();
		return roundToTwoDecimalNumberFloatData;
	}
	
}
