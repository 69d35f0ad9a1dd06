/*
 * Tags each subtitle dialogue with the data field or title line it shows.
 */
package com.belleria.video.subtitle;

public enum SubtitleType{
	speed,
	heartrate,
	power,
	grade,
	cadence,
	logpos,
	altitude,
	tempture,
	date,
	title_line1,
	title_line2
}
