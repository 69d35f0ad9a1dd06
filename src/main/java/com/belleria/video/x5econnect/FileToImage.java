package com.belleria.video.x5econnect;

import com.belleria.video.common.Utils;
import com.belleria.video.common.VideoLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * The work is done inside the constructor; its boolean result is not kept.
 */
public class FileToImage {
    private final static String TAG = "FileToImage";
    private int jpgnumber = 1;
    private File mDestFolder =null;

    public FileToImage(File src, File dest) {
        mDestFolder = dest;
        formatToImage(src);
    }
    /*
    Splits the source file into numbered JPG files in the destination folder.
    Each image is preceded by an 8-byte big-endian header holding the image size,
    followed by that many bytes of image data.
    */
    private boolean formatToImage(File srcFile){
        if (srcFile == null || !srcFile.exists()) {
            return false;
        }
        try {
            final InputStream is = new FileInputStream(srcFile.getAbsolutePath());
            byte[] buffer = new byte[8];
            OutputStream os = null;
            int imageSize = 0;
            int readLen = 0;
            int _buffsize = 1024;
            byte[] _buffer = new byte[_buffsize];
            boolean isImgSizeRead = false;
            // Reads 8 bytes for a header, then at most 1024 bytes of image data, shrinking the
            // buffer to the remainder so a read never crosses into the next header.
            while ((readLen = is.read(buffer)) > 0) {
                // A short read while expecting a header is treated as data, so the header must
                // arrive as a full 8 bytes.
                if( !isImgSizeRead && readLen == 8){
                    //遇到 Header, 需要取出 imageSize.
                    imageSize = (int) ByteBuffer.wrap(buffer).getLong() ;
                    // Name is the source base name plus a five-digit counter, e.g. clip.bin gives
                    // clip00001.jpg, clip00002.jpg.
                    os = new FileOutputStream(mDestFolder + File.separator + Utils.getNameWithOutExt(srcFile.getName())
                            + String.format("%05d", jpgnumber)+ ".jpg");
                    buffer = imageSize < _buffer.length ? new byte[imageSize] : _buffer;  //reset buffer, no larger than the image
                    isImgSizeRead = true;
                    continue;
                }
                os.write(buffer, 0, readLen);
                os.flush(); //刷新文件流（）
                imageSize = imageSize - readLen;
                // Example: size 2500 reads 1024, 1024, then a 452-byte buffer, reaching exactly 0.
                if(imageSize > 0 && imageSize <  _buffer.length){
                    buffer = new byte[imageSize]; // read only the remaining bytes of the current image
                }else if (imageSize == 0 ){
                    os.close(); // close file stream
                    jpgnumber++;
                    isImgSizeRead = false;
                    buffer = new byte[8]; //reset buffer
                }
            }
            // Only the input stream is closed here; an output file still open when input ends
            // stays open.
            is.close();
            return true;
        } catch (FileNotFoundException ef) {
            VideoLog.e(TAG, "[formatToImage]"+ "FileNotFoundException: " + ef.toString());
        } catch (Exception e) {
            VideoLog.e(TAG, "[formatToImage]"+ "Exception: " + e.toString());
        }
        return false;
    }
}
