/*
 * Decodes FIT activity files and turns their record messages into lists of (time, value) pairs,
 * one list per metric, laid on a single timeline that runs across several video segments.
 * OpenFileDecoder checks the file, then streams it through a FIT decoder whose broadcaster calls
 * the inner Listener for each record. The listener maps the record's clock time onto the segment
 * timeline and appends values to the lists that the shared VideoGroup switches enable. Segments
 * are loaded one after another on the same instance, and each successful load adds its duration to
 * a running total so the next file continues where this one ended. The read methods return the
 * live lists.
 */
package com.belleria.video.data;

import android.os.Environment;

import com.garmin.fit.Decode;
import com.garmin.fit.FitRuntimeException;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.RecordMesgListener;
import com.google.android.gms.maps.model.LatLng;
import com.belleria.video.common.VideoLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;

public class FitOverlayData{
    private static final String TAG = "FitOverlayData";

	/**
	 * Each list holds (timeline ms, value) pairs in the order records are accepted. All lists
	 * share the same cellTimeStamp keys, but their lengths can differ because only some lists are
	 * gated by overlay switches.
	 */
	private ArrayList<Map.Entry<Long, Float>> mSpeedListWithMs = new ArrayList<Map.Entry<Long, Float>>(); //km/h
	private ArrayList<Map.Entry<Long, Integer>> mHeartRateListWithMs = new ArrayList<Map.Entry<Long, Integer>>();
	private ArrayList<Map.Entry<Long, Integer>> mCadenceListWithMs = new ArrayList<Map.Entry<Long, Integer>>();
    private ArrayList<Map.Entry<Long, Integer>> mPowerListWithMs = new ArrayList<Map.Entry<Long, Integer>>();
    private ArrayList<Map.Entry<Long, Float>> mGradeListWithMs = new ArrayList<Map.Entry<Long, Float>>();
    private ArrayList<Map.Entry<Long, Float>> mAltitudeListWithMs = new ArrayList<Map.Entry<Long, Float>>();
    private ArrayList<Map.Entry<Long, Float>> mTemptureListWithMs = new ArrayList<Map.Entry<Long, Float>>();
    private ArrayList<Map.Entry<Long, Long>> mTimeStampListWithMs = new ArrayList<Map.Entry<Long, Long>>();
    private ArrayList<Map.Entry<Long, LatLng>> mLogPosListWithMs = new ArrayList<Map.Entry<Long, LatLng>>();

	/**
	 * Number of leading record messages still to drop in the current file; onMesg decrements it
	 * once per record.
	 */
	private int mOffset;
    private String mFitFilePath = "";
    private String[] mFitFileArray = null;
	private VideoGroup mVideoGroup = null;

	private int sizeOfItem = 0;

	/**
	 * Clock time in ms of the first record processed after the skipped ones in the current file; 0
	 * means not yet seen, and OpenFileDecoder resets it for each file.
	 */
	private long mCellFirstTime = 0;
	private long mCellDuration = 0;
	/**
	 * Sum of the durations of segments already loaded; it is added to each record's offset so
	 * later files continue the timeline.
	 */
	private long mTotalDuration = 0;
    /**
     * Timeline ms of the last accepted record; it starts at -1 so a first sample at 0 is not taken
     * for a duplicate.
     */
    private long mLastCellTime;
	
	public FitOverlayData() {
        clearData();
        // Its overlay switches decide which lists onMesg fills.
        mVideoGroup = VideoGroup.getVideoGroup();
		mLastCellTime = -1;
	}
	
	public int getSize() {
		return sizeOfItem;
	}

	public ArrayList<Map.Entry<Long, Long>> readTimeStamp() {
		return mTimeStampListWithMs;
	}

	public ArrayList<Map.Entry<Long, Float>> readSpeedListMap() {
		return mSpeedListWithMs;
	}

	public ArrayList<Map.Entry<Long, Integer>> readHeartRate() {
		return mHeartRateListWithMs;
	}

    public ArrayList<Map.Entry<Long, Integer>> readCadence() {
		return mCadenceListWithMs;
    }

    public ArrayList<Map.Entry<Long, Integer>> readPower() { return mPowerListWithMs; }

    public ArrayList<Map.Entry<Long, Float>> readGrade() {
		return mGradeListWithMs;
    }

    public ArrayList<Map.Entry<Long, Float>> readAltitude() {
		return mAltitudeListWithMs;
	}

    public ArrayList<Map.Entry<Long, Float>> readTempture() {
		return mTemptureListWithMs;
	}
    public ArrayList<Map.Entry<Long, LatLng>> readLogPos() { return mLogPosListWithMs; }

	/**
	 * Only the lists are emptied; sizeOfItem and the timeline fields keep their values.
	 */
	public void clearData() {
		mSpeedListWithMs.clear();
		mHeartRateListWithMs.clear();
        mCadenceListWithMs.clear();
        mPowerListWithMs.clear();
        mGradeListWithMs.clear();
		mAltitudeListWithMs.clear();
		mTemptureListWithMs.clear();
		mTimeStampListWithMs.clear();
		mLogPosListWithMs.clear();
    }

    /**
     * Shifting mLastCellTime along with the total keeps the next file's first sample from being
     * treated as a gap and pulled back into the previous segment. For example, last 5000 with
     * segment 10000 becomes 15000, so a first sample at 10000 stays at 10000.
     */
    public void overDuration(long mCellTotalDuration) {
        mTotalDuration += mCellTotalDuration;
        mLastCellTime += mCellTotalDuration;
    }

    private class Listener implements RecordMesgListener {

        /**
         * Runs once per decoded record: drops records while the offset lasts, reads each field
         * with 0 as the default when it is absent, then converts clock time to timeline ms before
         * filtering.
         */
        public void onMesg(RecordMesg mesg) {
            try {
                if (mOffset > 0) {
                    mOffset--;
                    return;
                }

                // Speed
                float speed = 0.0f;
                if (mesg.getSpeed() != null)
                    speed = mesg.getSpeed();

                // Heart Rate
                short heart_rate = 0;
                if (mesg.getHeartRate() != null)
                    heart_rate = mesg.getHeartRate();

                // Cadence
                short mCadence  = 0;
                if (mesg.getCadence() != null)
                    mCadence = mesg.getCadence();

                // Power
                int mPower = 0;
                if (mesg.getPower() != null)
                    mPower = mesg.getPower();

                // Grade
                float mGrade = 0;
                if (mesg.getGrade() != null)
                    mGrade = mesg.getGrade();

                // Altitude
                float mAltitude = 0;
                if (mesg.getAltitude() != null)
                    mAltitude = mesg.getAltitude();

                // Temperature
                float mTemperature = 0;
                if (mesg.getTemperature() != null)
                    mTemperature = mesg.getTemperature();

                // TimeStamp
                long timeStamp = 0;
                if (mesg.getTimestamp() != null)
                    timeStamp = mesg.getTimestamp().getDate().getTime();

                long rmReferenceTime = mesg.getTimestamp().getDate().getTime();
                if (mCellFirstTime == 0)
                    mCellFirstTime = rmReferenceTime;
                // Example: a record 3500 ms after this file's first record, in a second segment
                // with mTotalDuration 10000, gives 13500.
                long cellTimeStamp = rmReferenceTime - mCellFirstTime + mTotalDuration;
                // Gaps of two seconds or more are collapsed to a one second step
                if (cellTimeStamp - mLastCellTime >= 2 * 1000) {
					// Example: last 4000 and computed 9000 gives 5000, so after a pause the
					// samples continue one second later instead of jumping ahead.
					cellTimeStamp = mLastCellTime + 1 * 1000;
                }

                // Drops records that land on the last accepted time and records past the segment
                // end. With total 0 and segment 10000, a sample is kept only while cellTimeStamp +
                // 1000 < 10100, so 9000 is the last one-second step accepted.
                if (cellTimeStamp != mLastCellTime &&
                        cellTimeStamp + 1 * 1000 < mTotalDuration + mCellDuration + 100) {
                    // Counts accepted records, whichever lists they reach.
                    sizeOfItem++;

                    // Heart Rate
                    if (mVideoGroup.isHROverlapping()) {
                        Map.Entry<Long, Integer> mHRPair =
                                new AbstractMap.SimpleEntry<Long, Integer>(cellTimeStamp, (int) heart_rate);
                        mHeartRateListWithMs.add(mHRPair);
                    }

                    // Power
                    if (mVideoGroup.isPowerOverlapping()) {
                        Map.Entry<Long, Integer> mPowerPair =
                                new AbstractMap.SimpleEntry<Long, Integer>(cellTimeStamp, (int) mPower);
                        mPowerListWithMs.add(mPowerPair);
                    }

                    // Speed, Cadence and Grade
					if (mVideoGroup.isSpeedOverlapping()) {
						// FIT speed is in m/s, so multiplying by 3.6 gives km/h; for example 5 m/s
						// becomes 18.
						Map.Entry<Long, Float> mSpeedPair =
								new AbstractMap.SimpleEntry<Long, Float>(cellTimeStamp, speed * 3.6f);
						mSpeedListWithMs.add(mSpeedPair);

                        Map.Entry<Long, Integer> mCadencePair =
                                new AbstractMap.SimpleEntry<Long, Integer>(cellTimeStamp, (int) mCadence);
                        mCadenceListWithMs.add(mCadencePair);

                        Map.Entry<Long, Float> mGradePair =
                                new AbstractMap.SimpleEntry<Long, Float>(cellTimeStamp, mGrade);
                        mGradeListWithMs.add(mGradePair);
                    }

                    // Altitude, Temperature and Position
                    mAltitudeListWithMs.add(new AbstractMap.SimpleEntry<Long, Float>(cellTimeStamp, mAltitude));
                    mTemptureListWithMs.add(new AbstractMap.SimpleEntry<Long, Float>(cellTimeStamp, mTemperature));
                    // Position is added only when both coordinates are present, so this list can
                    // be shorter than the altitude and temperature lists, which get an entry for
                    // every accepted record. A semicircle value of 2^30 becomes 90 degrees.
                    if (mesg.getPositionLat() != null && mesg.getPositionLong() != null) {
                        // semicircles to degrees
                        mLogPosListWithMs.add(new AbstractMap.SimpleEntry<Long, LatLng>(cellTimeStamp,
                                new LatLng(mesg.getPositionLat() * (180.0 / 2147483648.0), mesg.getPositionLong() * (180.0 / 2147483648.0))));
                    }

                    // TimeStamp
                    if (mVideoGroup.isDateOverlapping()) {
                        Map.Entry<Long, Long> mTimeStampPair =
                                new AbstractMap.SimpleEntry<Long, Long>(cellTimeStamp, timeStamp);
                        mTimeStampListWithMs.add(mTimeStampPair);
                    }

                    // Updated only for accepted records, so dropped ones do not affect the gap and
                    // duplicate checks.
                    mLastCellTime = cellTimeStamp;
				}

			} catch (Exception e) {
                // Logged with the file path, then rethrown wrapped in a RuntimeException.
                VideoLog.d(TAG, (mFitFilePath + "\t  record mesg exception!" + e.toString()));
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Returns false for an empty path, external storage that is not mounted, a missing file, or a
	 * decode error other than invalid file data size. The timeline advances by cell_duration only
	 * on a true return. The offset and cell duration are set before the path check.
	 */
	public boolean OpenFileDecoder(String filePath, int mDurationOffsetInMs, long cell_duration) {

		Listener listener;
		Decode decode;
		MesgBroadcaster mesgBroadcaster;

		mCellDuration = cell_duration;
		mCellFirstTime = 0;
		mOffset = mDurationOffsetInMs;

		if (filePath.equals(""))
			return false;
		
		mFitFilePath = filePath;

		decode = new Decode();
		mesgBroadcaster = new MesgBroadcaster(decode);
		listener = new Listener();

		System.out.printf("FIT Decode Example Application - Protocol %d.%d Profile %.2f %s\n",
                1,
                0,
                16.74,
				"Release");

    	File tempFile = null;
    	FileInputStream in = null;

		try {
	    	String status = Environment.getExternalStorageState();
	    	if (status.equals(Environment.MEDIA_MOUNTED)) {
	            tempFile = new File(mFitFilePath);
				if (!tempFile.exists())
	            	return false;
			} else 
	        	return false;
        } catch(Exception e) {
        	e.printStackTrace();
			return false;
		}
	
    	try {
            in = new FileInputStream(tempFile);
		} catch (IOException e) {
			throw new RuntimeException((new StringBuilder()).append("Error opening file ").append(mFitFilePath).append(" [1]").toString());
		}
		
		// A failed integrity check only closes the stream and prints a message; decoding is still
		// attempted.
		try {
			if (!decode.checkFileIntegrity(in))
				throw new RuntimeException("FIT file integrity failed.");
			else 
				in.close();

		} catch(RuntimeException e) {
			try {
				in.close();
			} catch (IOException ce) {
				throw new RuntimeException(ce);
			}
			System.err.print("Exception Checking File Integrity: ");
			System.err.println(e.getMessage());
			System.err.println("Trying to continue...");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		// The first stream was closed after the integrity check, so a new one is opened for
		// decoding.
		try {
			in = new FileInputStream(tempFile);		    		
		} catch (IOException e) {
    		throw new RuntimeException((new StringBuilder()).append("Error opening file ").append(mFitFilePath).append(" [2]").toString());
		}		
		
		mesgBroadcaster.addListener((RecordMesgListener)listener);

		try {
			decode.read(in,mesgBroadcaster,mesgBroadcaster);
		} catch (FitRuntimeException e) {
			// When the decoder reports invalid file data size, it moves to the next file and
			// reading resumes on the same stream; any other decode error closes the stream and
			// returns false.
			if (!decode.getInvalidFileDataSize()) {
				System.err.print("Exception decoding file: ");
				System.err.println(e.getMessage());			
				try {
					in.close();
				} catch (IOException f) {
					throw new RuntimeException(f);
				}
				
				return false;
			}
			
			decode.nextFile();						        			
			decode.read(in,mesgBroadcaster,mesgBroadcaster);			
		}
	
        try {
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } 
        
        System.out.println("Decoded FIT file " + filePath + ".");

		overDuration(mCellDuration);
		return true;
	}
}
