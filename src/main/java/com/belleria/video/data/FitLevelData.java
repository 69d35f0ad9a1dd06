/*
 * Decodes a FIT activity file with the Garmin FIT SDK and turns its record messages into
 * per-record level lists for speed, cadence, heart rate and power via FitLevel. Which lists are
 * filled depends on the VideoGroup overlap flags, read per record. OpenFileDecoder sets the cell
 * window, checks storage and file, runs an integrity check that only logs failures, then reads the
 * file through a broadcaster feeding the inner Listener. The Listener skips a leading number of
 * records, keeps those inside the cell window and counts them in sizeOfItem. Each successful
 * decode adds the cell duration to a running total; clearData empties the lists and count but not
 * that total.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FitLevelData {

    private final static String TAG = "FitOverlayData";
    private ArrayList<Map.Entry<Long, Float>> mSpeedListWithMs = new ArrayList<Map.Entry<Long, Float>>();
    private ArrayList<Map.Entry<Long, Integer>> mHeartRateListWithMs = new ArrayList<Map.Entry<Long, Integer>>();
    private ArrayList<Map.Entry<Long, Integer>> mCadenceListWithMs = new ArrayList<Map.Entry<Long, Integer>>();
    private ArrayList<Map.Entry<Long, Integer>> mPowerListWithMs = new ArrayList<Map.Entry<Long, Integer>>();
    private ArrayList<Map.Entry<Long, Float>> mAltitudeListWithMs = new ArrayList<Map.Entry<Long, Float>>();
    private ArrayList<Map.Entry<Long, Float>> mTemptureListWithMs = new ArrayList<Map.Entry<Long, Float>>();
    private ArrayList<Map.Entry<Long, Long>> mTimeStampListWithMs = new ArrayList<Map.Entry<Long, Long>>();
    private ArrayList<Map.Entry<Long, LatLng>> mLogPosListWithMs = new ArrayList<Map.Entry<Long, LatLng>>();

    /**
     * Only these level lists are filled by the decoder, and read through the read*Levels methods;
     * the map-based lists above are never populated here.
     */
    private List<Integer> mSpeedList = new ArrayList<Integer>();
    private List<Integer> mHeartRateList = new ArrayList<Integer>();
    private List<Integer> mCadenceList = new ArrayList<Integer>();
    private List<Integer> mPowerList = new ArrayList<Integer>();

    /**
     * Number of leading records still to skip; set per decode and counted down by Listener.
     */
    private int mOffset;
    private String mFitFilePath = "";

    private String[] mFitFileArray = null;
    /**
     * Timestamp in milliseconds of the first record kept in the current decode; reset to 0 by
     * OpenFileDecoder.
     */
    private long mCellFirstTime;
    private long mCellDuration;
    /**
     * Sum of cell durations of every successful decode, reset only by construction.
     */
    private long mTotalDuration;
    private VideoGroup mVideoGroup = null;
    /**
     * Counts every record inside the window even when no overlap flag is on, so level lists can be
     * shorter than this count.
     */
    private int sizeOfItem = 0;

    /**
     * Captures the VideoGroup singleton whose overlap flags decide, per record, which level lists
     * grow.
     */
    public FitLevelData() {
        mSpeedListWithMs.clear();
        mCellFirstTime = 0;
        mCellDuration = 0;
        mTotalDuration = 0;
        mSpeedListWithMs.clear();
        mVideoGroup = VideoGroup.getVideoGroup();
    }

    public int getSize() {
        return sizeOfItem;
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

    public ArrayList<Map.Entry<Long, Integer>> readPower() {
        return mPowerListWithMs;
    }

    public ArrayList<Map.Entry<Long, Float>> readAltitude() {
        return mAltitudeListWithMs;
    }

    public ArrayList<Map.Entry<Long, Float>> readTempture() {
        return mTemptureListWithMs;
    }

    public ArrayList<Map.Entry<Long, LatLng>> readLogPos() {
        return mLogPosListWithMs;
    }

    public List<Integer> readSpeedLevels() { return mSpeedList; }

    public List<Integer> readHeartRateLevels() { return mHeartRateList; }

    public List<Integer> readCadenceLevels() { return mCadenceList; }

    public List<Integer> readPowerLevels() { return mPowerList; }

    /**
     * Leaves the map lists other than speed, mTotalDuration and mOffset untouched.
     */
    public void clearData() {
        mSpeedListWithMs.clear();
        mSpeedList.clear();
        mHeartRateList.clear();
        mCadenceList.clear();
        mPowerList.clear();
        sizeOfItem = 0;
    }

    private void overDuration(long duration) {
        mTotalDuration += duration;
    }

    /**
     * cellDuration is in milliseconds, compared against record timestamps. Returns false for an
     * empty path, unmounted storage, a missing file or an unrecoverable decode error, and throws
     * RuntimeException if the file cannot be opened. A null path throws on equals.
     */
    public boolean OpenFileDecoder(String fitPath, int overlapDataNumber, long cellDuration) {
        mCellDuration = cellDuration;
        mCellFirstTime = 0;
        mOffset = overlapDataNumber;
        if (fitPath.equals("")) {
            return false;
        }
        mFitFilePath = fitPath;
        Decode decode = new Decode();
        FileInputStream in;
        MesgBroadcaster broadcaster = new MesgBroadcaster(decode);

        Listener listener = new Listener();
        // Edit for changing protocol and profile version
        System.out.printf("FIT Decode Example Application - " + "Protocol %d.%d " + "Profile %.2f " + "%s" + "\n",
                1, 0, 16.74,
                "Release");

        File file;
        try {
            // for file protect
            if (!"mounted".equals(Environment.getExternalStorageState()))
                return false;

            file = new File(mFitFilePath);

            if (!file.exists()) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // Verify FIT header & CRC
        try {
            in = new FileInputStream(file);
        } catch (IOException e) {
            throw new RuntimeException("Error opening file " + mFitFilePath + " [1]");
        }

        // An integrity failure is caught and printed, and decoding still goes ahead.
        try {
            if (!decode.checkFileIntegrity(in)) {
                throw new RuntimeException("FIT file integrity failed.");
            }
        } catch (RuntimeException e) {
            System.err.print("Exception Checking File Integrity: ");
            System.err.println(e.getMessage());
            System.err.println("Trying to continue...");
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        // A second stream is opened because the integrity check read and closed the first.
        try {
            in = new FileInputStream(file);
        } catch (IOException e) {
            throw new RuntimeException("Error opening file " + mFitFilePath + " [2]");
        }
        broadcaster.addListener(listener);

        try {
            // If the decoder flags an invalid data size, it moves to the next file in the same
            // stream and reads again; any other FIT error returns false. An error during that
            // retry propagates.
            decode.read(in, broadcaster, broadcaster);
        } catch (FitRuntimeException e) {
            if (!decode.getInvalidFileDataSize()) {
                System.err.print("Exception decoding file: ");
                System.err.println(e.getMessage());
                return false;
            } else {
                decode.nextFile();
                decode.read(in, broadcaster, broadcaster);
            }
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        System.out.println("Decoded FIT file " + mFitFilePath + ".");
        // Runs only after a successful read, so the running total grows by one cell per decoded
        // file.
        overDuration(mCellDuration);
        return true;
    }

    private class Listener implements RecordMesgListener {

        @Override
        public void onMesg(RecordMesg mesg) {
            try {
                // Skipped records are not counted in sizeOfItem and do not set the window start.
                if (mOffset > 0) {
                    mOffset--;
                    return;
                }
                // Missing sensor fields become 0, which every mapper turns into level 0 (slope
                // aside).
                float speed = mesg.getSpeed() != null ? mesg.getSpeed() : 0f;
                short heartRate = mesg.getHeartRate() != null ? mesg.getHeartRate() : 0;
                short cadence = mesg.getCadence() != null ? mesg.getCadence() : 0;
                int power = mesg.getPower() != null ? mesg.getPower() : 0;
                // A record without a timestamp fails here and ends in the rethrow below.
                long timestamp = mesg.getTimestamp().getDate().getTime();
                if (mCellFirstTime == 0) {
                    mCellFirstTime = timestamp;
                }
                // mTotalDuration cancels on both sides, so a record is kept while elapsed + 1000 <
                // cellDuration + 100. Example: with cellDuration 10000, elapsed 9099 is kept and
                // 9100 is not.
                if (timestamp - mCellFirstTime + mTotalDuration + 1000 < mTotalDuration + mCellDuration+100) {
                    sizeOfItem++;
                    // The speed flag gates cadence too. Speed arrives in m/s and is scaled to
                    // km/h: 8.0 becomes 28.8, which is level 10.
                    if (mVideoGroup.isSpeedOverlapping()) {
                        mSpeedList.add(FitLevel.dataTolevel(FitLevel.Type.speed, speed * 3.6f));
                        mCadenceList.add(FitLevel.dataTolevel(FitLevel.Type.cadence, (int) cadence));
                    }
                    if (mVideoGroup.isHROverlapping()) {
                        mHeartRateList.add(FitLevel.dataTolevel(FitLevel.Type.heartrate, (int) heartRate));
                    }
                    if (mVideoGroup.isPowerOverlapping()) {
                        mPowerList.add(FitLevel.dataTolevel(FitLevel.Type.power, power));
                    }
                }

            } catch (Exception e) {
                VideoLog.e(TAG, mFitFilePath + "\t " + " record mesg exception!" + e.toString());
                // After logging, the failure is rethrown wrapped in a RuntimeException from within
                // decode.read.
                throw new RuntimeException(e);
            }
        }
    }

}
