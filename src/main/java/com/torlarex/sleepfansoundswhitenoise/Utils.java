/*
 * Static helpers for formatting strings: dates and relative post times, playback durations, an MD5
 * hex digest and Base64-to-text decoding. On a parse or decode failure, the date and decode
 * helpers return a fallback ("UNKNOWN" or an empty string) instead of throwing.
 */
package com.torlarex.sleepfansoundswhitenoise;

import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {
	public static String getDay(String str) {
		String day = "UNKNOWN";

		try {
			// Only the first ten characters are parsed, as year-month-day; shorter input throws
			// and the method returns "UNKNOWN". Both formats use the default locale for month
			// names.
			str = str.substring(0, 10);

			SimpleDateFormat dff = new SimpleDateFormat("yyyy-MM-dd");

			Date datePost = dff.parse(str);

			SimpleDateFormat format = new SimpleDateFormat("MMM dd yyyy");

			day = format.format(datePost);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return day;

	}

	public static String getTimeToShow(String str) {
		String time = "UNKNOWN";

		try {

			// *********Get Time********//
			str = str.substring(0, 25);

			// The pattern spans exactly the 25 characters kept above (weekday, day, month name,
			// year and time), so anything after the seconds, such as a zone, is dropped before
			// parsing.
			SimpleDateFormat dff = new SimpleDateFormat(
					"EEE, dd MMM yyyy HH:mm:ss");

			Date datePost = dff.parse(str);

			Date curDate = new Date();

			// Year, month and day-of-month are compared separately in this order, and relative
			// text is produced only when neither the year nor the month is earlier than now.
			if (datePost.getYear() < curDate.getYear()) {
				SimpleDateFormat format = new SimpleDateFormat("MMM dd yyyy");
				time = format.format(datePost);

			} else if (datePost.getMonth() < curDate.getMonth()) {

				SimpleDateFormat format = new SimpleDateFormat("MMM dd");
				time = format.format(datePost);

			}
			// dua theo week
			else if (datePost.getDate() + 7 < curDate.getDate()) {

				SimpleDateFormat format = new SimpleDateFormat("MMM dd");
				time = format.format(datePost);

			} else {
				// For example, a day difference of 3 gives "3 days ago", and a difference of 0
				// shows the post's hour, as "9h:5p" for 9:05 or "9h" when minutes are 0.
				if ((curDate.getDate() - datePost.getDate()) > 1) {
					time = (curDate.getDate() - datePost.getDate()) + " days ago";

				}
				// exactly one day
				else if ((curDate.getDate() - datePost.getDate()) == 1) {
					time = (curDate.getDate() - datePost.getDate()) + " day ago";

				}
				else
				{
					time = datePost.getHours() + "h";

					if (datePost.getMinutes() > 0)
						time += ":" + datePost.getMinutes() + "p";
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return time;

	}

	public static String milliSecondsToTimer(long milliseconds) {
		String secondsString = "";

		// Convert total duration into time
		int hours = (int) (milliseconds / (1000 * 60 * 60));
		// Example: 3,725,000 ms gives 1 hour, 2 minutes, 5 seconds and "1:02:05"; 65,000 ms gives
		// "1:05", since minutes are padded only when hours are shown.
		int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
		int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);
		// Add hours if there
		String finalTimerString = hours > 0 ? hours + ":" : "";
		// Prepending 0 to seconds, and to minutes after the hours, if it is one digit
		secondsString = (seconds < 10) ? "0" + seconds : "" + seconds;
		String minutesString = (hours > 0 && minutes < 10) ? "0" + minutes : "" + minutes;

		finalTimerString = finalTimerString + minutesString + ":"
				+ secondsString;
		// return timer string
		return finalTimerString;
	}

	public static String MD5(String text) {
		try {
			java.security.MessageDigest md = java.security.MessageDigest
					.getInstance("MD5");
			byte[] array = md.digest(text.getBytes());
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; ++i) {
				// OR-ing 0x100 forces three hex digits and substring(1, 3) keeps the last two, so
				// byte 0x0A becomes "10a" and then "0a". getBytes uses the platform default
				// charset.
				sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100)
						.substring(1, 3));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
		}
		return "";
	}

	public static String Dec(String phrase) {
		try {

			// Any failure, including input that is not valid Base64, returns an empty string.
			byte[] data = android.util.Base64
					.decode(phrase, android.util.Base64.DEFAULT);
			String text = new String(data, "UTF-8");

			return text;
		} catch (Exception e) {

		}
		return "";

	}
}
