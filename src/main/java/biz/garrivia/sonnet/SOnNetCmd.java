/*
 * Serializes a command made of typed sessions into packets, and rebuilds one from a received byte
 * stream. A command is a 14-byte header (2-byte command id, 8-byte total length, 2-byte session
 * count, 2-byte checksum) followed by each session in order. Each session is a 6-byte header
 * (2-byte type, 4-byte total length), its payload and a 2-byte checksum trailer. For sending, fill
 * sessions with add, then call genData repeatedly until it returns null. For receiving, feed
 * chunks to fillData until it returns true. Both directions share the genLen, genSessionIdx and
 * genSession fields.
 */
package biz.garrivia.sonnet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SOnNetCmd {

    /**
     * Every caller passes the running checksum back in and stores the result, so the session and
     * command checksums are chained across the header, payload and trailer bytes.
     */
    static short checkSum(short csum,byte[] binbuf,int start,int len)
    {
        //校验和当前不计算，固定返回 0
        return 0;
    }

    /**
     * Holds one session for either direction: when sending, genNum, numIdx and genLen track packet
     * output; when receiving, genLen counts payload bytes already written.
     */
    public abstract static class Session
    {
        /**
         * session is the type id sent as 2 bytes; sessionLen is the full size including the 6-byte
         * header and 2-byte trailer.
         */
        public int session ;
        public int sessionLen ;
        public short csum ;

        public int genNum = 0 ;
        public int numIdx = 0;
        public int genLen = 0;

        abstract public byte[] genData();
        abstract public void write(byte[] data,int start,int len);
        abstract public int need() ;

        /**
         * Rewinds packet output so the next genData call starts again from the session header.
         */
        public void resetGen()
        {
            csum = 0;
            genNum = 0;
            numIdx = 0;
            genLen = 0;
        }

    }

    public static class ByteSession extends Session
    {
        public byte[] bdata;

        /**
         * Receive-side constructor: the buffer holds only the payload, so sessionLen must be at
         * least 8 or the array size is negative; fillData checks this before calling.
         */
        public ByteSession(int session,int sessionLen)
        {
            this.session = session;
            this.sessionLen = sessionLen;
            bdata = new byte[sessionLen-SESSION_HEADER_SIZE-SESSION_END_SIZE];
        }

        /**
         * Send-side constructor copies the data, so later changes to the caller's array do not
         * reach the packets.
         */
        public ByteSession(int session,byte[] data)
        {
            this.session = session;
            this.bdata = new byte[data.length];
            System.arraycopy(data, 0, this.bdata, 0, data.length);
            this.sessionLen = this.bdata.length+SESSION_HEADER_SIZE+SESSION_END_SIZE;
        }

        public void resetGen()
        {
            super.resetGen();
        }

        public byte[] genData() {

            if(this.genLen == 0)
            {
                //计算总包数
                this.genNum = sessionLen/SESSION_BUF_SIZE;
                if(sessionLen%SESSION_BUF>SESSION_BUF)
                {
                    genNum++;
                }
                // A session shorter than 1024 bytes still produces one packet; for example,
                // sessionLen 300 gives 300/1024 = 0, which is raised to 1.
                if( this.genNum == 0)
                    this.genNum = 1;
            }

            // Returning null after the last packet is how the owning command learns to move to the
            // next session.
            if( this.numIdx>this.genNum-1)
            {
                return null;
            }

            byte[] buf = null;

            int len = SESSION_BUF_SIZE;

            // The last packet takes every remaining byte, so it can exceed 1024: with sessionLen
            // 2500, genNum is 2, the first packet is 1024 bytes and the second is 1476.
            if(this.numIdx == this.genNum-1)
            {
                //最后一个包
                len = sessionLen - this.genLen;
                buf = new byte[sessionLen - this.genLen];
            }
            else
            {
                buf = new byte[SESSION_BUF_SIZE];
            }


            int idx = 0;

            //先复制头数据
            if(this.genLen == 0 )
            {
                //头


                System.arraycopy(BytesUtils.shortToBytes((short) this.session), 0,  buf,  idx, 2);
                idx+=2;

                System.arraycopy(BytesUtils.intToBytes(this.sessionLen), 0,  buf,  idx, 4);
                idx+=4;

                this.csum = checkSum(this.csum, buf, 0 , idx);
                this.genLen +=SESSION_HEADER_SIZE;
                len-=SESSION_HEADER_SIZE;
            }

            // genLen includes the 6 header bytes, so subtracting them gives the offset into the
            // payload array.
            int dataIdx = this.genLen-SESSION_HEADER_SIZE;

            if(this.numIdx == this.genNum-1)
            {
                // The last packet reserves its final 2 bytes for the checksum trailer, so only
                // len-2 payload bytes are copied.
                this.csum = checkSum(this.csum, this.bdata, dataIdx , len-SESSION_END_SIZE);

                //复制数据
                System.arraycopy(this.bdata, dataIdx,  buf,  idx, len-SESSION_END_SIZE);

                idx+= len-SESSION_END_SIZE;

                System.arraycopy(BytesUtils.shortToBytes(this.csum), 0,  buf,  idx, SESSION_END_SIZE);

            }
            else
            {
                this.csum = checkSum(this.csum, this.bdata, dataIdx , len);
                System.arraycopy(this.bdata, dataIdx,  buf,  idx, len );
            }


            // After the last packet genLen equals sessionLen, which makes the next call return
            // null.
            this.genLen +=len;
            this.numIdx++;


            return buf;
        }




        /**
         * On the receive side genLen starts at 0 and counts payload bytes only, so each chunk is
         * appended at that offset; callers limit len to need()-2.
         */
        public void write(byte[] data, int start, int len) {
            System.arraycopy(data,start,bdata,this.genLen,len);
            this.csum = checkSum(this.csum, data, start , len);
            this.genLen += len;
        }

        /**
         * Returns the remaining payload plus the 2 trailer bytes; it reaches 2 once the payload is
         * complete, e.g. sessionLen 18 with 10 payload bytes written gives 18-6-10 = 2.
         */
        public int need() {
            return this.sessionLen - SESSION_HEADER_SIZE - this.genLen;
        }

    }

    /**
     * Same session layout as ByteSession, but the payload is streamed from or to a file instead of
     * held in memory.
     */
    public static class FileSession extends Session{

        public File fdata;

        public FileInputStream dataIn;
        public FileOutputStream dataOut;



        /**
         * Send-side constructor: the file length is cast to int and the 8 bytes of header and
         * trailer are added.
         */
        public FileSession(int session,File fdata)
        {
            this.session = session;

            this.fdata = fdata;

            this.sessionLen = (int)(this.fdata.length()) + SESSION_HEADER_SIZE + SESSION_END_SIZE ;

        }

        /**
         * Receive-side constructor: opening the stream creates or truncates the file; on failure
         * dataOut stays null, which fillData treats as an error.
         */
        public FileSession(int session,File fdata,int sessionLen)
        {
            this.session = session;
            this.sessionLen = sessionLen;
            this.fdata = fdata;

            try {
                this.dataOut = new FileOutputStream(fdata);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        /**
         * Also closes the input stream so the next genData opens the file again from its start.
         */
        public void resetGen()
        {
            super.resetGen();
            try {
                if(this.dataIn!=null)
                {
                    this.dataIn.close();
                    this.dataIn = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public byte[] genData() {

            if(this.genLen == 0)
            {
                //计算总包数
                this.genNum = sessionLen/SESSION_BUF_SIZE;
                if(sessionLen%SESSION_BUF>SESSION_BUF)
                {
                    genNum++;
                }
                if( this.genNum == 0)
                    this.genNum = 1;
            }

            // Once every packet is produced the input stream is closed before signalling the end
            // with null.
            if( this.numIdx>this.genNum-1)
            {
                try {
                    if(this.dataIn!=null)
                    {
                        this.dataIn.close();
                        this.dataIn = null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return null;
            }

            byte[] buf = null;

            int len = SESSION_BUF_SIZE;

            if(this.numIdx == this.genNum-1)
            {
                //最后一个包
                len = sessionLen - this.genLen;
                buf = new byte[sessionLen - this.genLen];
            }
            else
            {
                buf = new byte[SESSION_BUF_SIZE];
            }


            int idx = 0;

            //先复制头数据
            if(this.genLen == 0 )
            {
                //文件头

                try {
                    // The file is opened only with the first packet; later packets keep reading
                    // from the same stream position.
                    this.dataIn = new FileInputStream(fdata);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return null;
                }

                System.arraycopy(BytesUtils.shortToBytes((short) this.session), 0,  buf,  idx, 2);
                idx+=2;

                System.arraycopy(BytesUtils.intToBytes(this.sessionLen), 0,  buf,  idx, 4);
                idx+=4;

                this.csum = checkSum(this.csum, buf, 0 , idx);
                this.genLen +=SESSION_HEADER_SIZE;
                len-=SESSION_HEADER_SIZE;
            }


            if(this.numIdx == this.genNum-1)
            {
                byte[] bf = new byte[len-SESSION_END_SIZE];
                try {
                    this.dataIn.read(bf);

                    this.csum = checkSum(this.csum, bf, 0 , bf.length);

                    //复制数据
                    System.arraycopy(bf, 0,  buf,  idx, len-SESSION_END_SIZE);

                    idx+= len-SESSION_END_SIZE;

                    System.arraycopy(BytesUtils.shortToBytes(this.csum), 0,  buf,  idx, SESSION_END_SIZE);

                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }



            }
            else
            {
                byte[] bf = new byte[len];
                try {
                    this.dataIn.read(bf);

                    this.csum = checkSum(this.csum, bf, 0 , bf.length);

                    System.arraycopy(bf, 0,  buf,  idx, len );
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }


            }




            this.genLen +=len;
            this.numIdx++;


            return buf;
        }






        /**
         * The output is flushed and closed as soon as the written byte count equals the payload
         * size, sessionLen minus 8.
         */
        public void write(byte[] data, int start, int len) {
            this.csum = checkSum(this.csum, data, start , len);
            try {
                this.dataOut.write(data,start,len);
                this.genLen += len;

                if(this.genLen == this.sessionLen - SESSION_HEADER_SIZE - SESSION_END_SIZE )
                {
                    this.dataOut.flush();
                    this.dataOut.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public int need() {
            return this.sessionLen - SESSION_HEADER_SIZE - this.genLen;
        }

    }



    public int cmd;
    /**
     * Starts at the header size and grows by each session's full length in add, so it is the total
     * byte count of the whole command.
     */
    public long cmdLen = CMD_HEADER_SIZE;
    public int sessionNum = 0;
    public short csum = 0;

    public ArrayList<Session> sessions = new ArrayList<Session>();

    public void add(Session session)
    {
        this.sessions.add(session);
        this.sessionNum++;
        this.cmdLen+=session.sessionLen;

    }

    /**
     * For sessions whose id equals 101 exactly, closes any open streams and deletes the file from
     * disk.
     */
    public void removeFileSession()
    {
        for(int i =0;i< this.sessions.size();i++)
        {
            Session s = this.sessions.get(i);
            if(s.session == SESSION_FILE_TYPE)
            {
                // The cast relies on id 101 only ever being given to a FileSession.
                FileSession fs = (FileSession) s;
                if(fs.dataIn!=null)
                {
                    try {
                        fs.dataIn.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    fs.dataIn=null;
                }
                if(fs.dataOut!=null)
                {
                    try {
                        fs.dataOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    fs.dataOut=null;
                }
                if(fs.fdata!=null)
                {
                    fs.fdata.delete();
                    fs.fdata=null;
                }
            }
        }
    }



    public SOnNetCmd(int cmd)
    {
        this.cmd = cmd;
        this.sessionNum = 0;
    }

    public static final int CMD_TYPE_UNKNOW = 0;
    /**
     * 14 bytes: 2 command id, 8 length, 2 session count, 2 checksum.
     */
    public static final int CMD_HEADER_SIZE = 14;
    public static final int SESSION_HEADER_SIZE = 6;
    public static final int SESSION_END_SIZE = 2;

    public static final int SESSION_RETURN_TYPE = 1;
    public static final int SESSION_MIN_TYPE = 20;
    public static final int SESSION_FILE_NAME_TYPE = 100;
    public static final int SESSION_FILE_TYPE = 101;

    /**
     * These cursors are shared by genData and fillData, so one instance should serve only one
     * direction.
     */
    private int genLen = 0;
    private int genSessionIdx = 0;
    private Session genSession = null;

    static public final int SESSION_BUF = 256;
    static public final int SESSION_BUF_SIZE = 1024;

    /**
     * Static, so every instance shares it; it stages header or trailer bytes that arrive split
     * across fillData calls.
     */
    public static byte[] s_buf = new byte[2048];

    public static int s_bufLen = 0;

    public static void ResetBuf()
    {
        s_bufLen = 0;
    }

    /**
     * Static and returned directly by genData, so the caller must use the header packet before any
     * command generates another one.
     */
    public static byte[] s_header_buf = new byte[CMD_HEADER_SIZE];
    public static byte[] s_session_head_buf = new byte[SESSION_HEADER_SIZE];

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the prefix
     * test.
     */
    private static boolean isInsideDir(File dir, File f)
    {
        try {
            String dirPath = dir.getCanonicalPath();
            // The trailing separator stops a sibling such as "data2/x" from matching the directory
            // "data".
            if(!dirPath.endsWith(File.separator))
            {
                dirPath += File.separator;
            }
            return f.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * The first call returns the command header; later calls return the current session's packets,
     * moving to the next session when one returns null.
     */
    public byte[] genData()  {
        byte[] buf = null;
        if(this.genLen == 0)
        {
            //header



            int idx=0;

            System.arraycopy(BytesUtils.shortToBytes((short) this.cmd), 0,  s_header_buf, 0, 2);
            idx+=2;
            System.arraycopy(BytesUtils.longToBytes(this.cmdLen), 0,  s_header_buf, idx, 8);
            idx+=8;
            System.arraycopy(BytesUtils.shortToBytes((short) this.sessionNum), 0,  s_header_buf, idx, 2);
            idx+=2;

            this.csum = checkSum(this.csum, s_header_buf, 0 , idx);

            System.arraycopy(BytesUtils.shortToBytes(this.csum), 0,  s_header_buf, idx, 2);


            this.genLen +=CMD_HEADER_SIZE;

            buf = s_header_buf;

            // Needs at least one session; with an empty list get(0) throws
            // IndexOutOfBoundsException.
            this.genSession = this.sessions.get(0);
            this.genSessionIdx = 1;

            return buf;

        }

        if(this.genSession == null)
            return null;

        buf = this.genSession.genData();

        if(buf == null)
        {
            //当前session数据包已经发送完成

            if( this.genSessionIdx < this.sessionNum)
            {
                //有下一个session
                this.genSession = this.sessions.get(this.genSessionIdx);
                this.genSessionIdx++;
                buf = this.genSession.genData();
            }
        }
        else
        {
            this.genLen += buf.length;
        }

        return buf;
    }



    public boolean fillData(byte[] data,int payloadSize,String dataDir){

        // A fresh command begins with an empty staging buffer, clearing bytes left over from any
        // earlier use.
        if(this.genLen == 0)
        {
            //开始
            ResetBuf();

        }

        int idx = 0 ;
        int len = payloadSize;

        //填充命令头部

        while(len>0)
        {
            // Still inside the 14-byte command header, so the whole chunk is staged in s_buf.
            if(this.genLen + len<CMD_HEADER_SIZE)
            {
                System.arraycopy(data, idx,  s_buf, s_bufLen, len);
                s_bufLen+=len;
                this.genLen += len;
                idx+=len;
                len-=len;
                continue;
            }

            // genSessionIdx 0 means the header has not been parsed yet; only the bytes still
            // missing from s_buf are copied.
            if(this.genSessionIdx == 0 )
            {
                System.arraycopy(data, idx,  s_buf, s_bufLen, CMD_HEADER_SIZE-s_bufLen);

                int startIdx = 0;
                this.cmd = BytesUtils.bytesToShort(s_buf, startIdx);
                startIdx +=2;
                this.cmdLen = BytesUtils.bytesToLong(s_buf,startIdx);
                startIdx +=8;

                this.sessionNum = BytesUtils.bytesToShort(s_buf, startIdx);
                startIdx +=2;

                checkSum((short) 0, s_buf, 0 , startIdx);

                // The command checksum is read from the last 2 header bytes.
                this.csum = BytesUtils.bytesToShort(s_buf, startIdx);



                // Only the bytes not already counted while staging are added, so genLen and idx
                // advance by the unstaged part of the header.
                this.genLen += CMD_HEADER_SIZE-s_bufLen;
                idx+=CMD_HEADER_SIZE-s_bufLen;
                len-=CMD_HEADER_SIZE-s_bufLen;

                ResetBuf();

                // After the header genSessionIdx is 1 and rises by one as each session ends, so
                // the current session sits at list index genSessionIdx-1.
                this.genSessionIdx++;
            }



            if(this.genSession == null)
            {
                //获得 session 头部

                if (s_bufLen + len < SESSION_HEADER_SIZE) {
                    //数据不够头部长度

                    System.arraycopy(data, idx, s_buf,s_bufLen, len);
                    s_bufLen += len;
                    this.genLen += len;

                    idx += len;
                    len -= len;
                    continue;
                }


                System.arraycopy(data, idx, s_buf,s_bufLen, SESSION_HEADER_SIZE-s_bufLen);

                int startIdx = 0;
                int session = BytesUtils.bytesToShort(s_buf, startIdx);
                startIdx +=2;

                int sessionLen = BytesUtils.bytesToInt(s_buf,startIdx);
                startIdx +=4;

                short csum = checkSum((short) 0, s_buf, 0 , startIdx);

                this.genLen += SESSION_HEADER_SIZE-s_bufLen;
                idx+=SESSION_HEADER_SIZE-s_bufLen;
                len-=SESSION_HEADER_SIZE-s_bufLen;

                ResetBuf();

                // a session must fit in what is left of the command
                if(sessionLen < SESSION_HEADER_SIZE + SESSION_END_SIZE || sessionLen - SESSION_HEADER_SIZE > this.cmdLen - this.genLen)
                {
                    return false;
                }

                if(session >= SESSION_FILE_TYPE)
                {
                    //文件session
                    //查找是哪个文件
                    ByteSession fs = (ByteSession) this.sessions.get(this.genSessionIdx-2);
                    String fname = new String(fs.bdata);

                    File f = new File(dataDir+"/"+fname) ;

                    // Names that resolve outside dataDir, such as "../x", are rejected before any
                    // file is created.
                    if(!isInsideDir(new File(dataDir+"/"), f))
                    {
                        return false;
                    }

                    this.genSession = new FileSession(session,f,sessionLen);
                    if(((FileSession) this.genSession).dataOut == null)
                    {
                        return false;
                    }
                    this.genSession.csum = csum;
                    this.sessions.add(this.genSession);
                }
                else
                {
                    //byte 数据session
                    this.genSession = new ByteSession(session,sessionLen);
                    this.genSession.csum = csum;
                    this.sessions.add(this.genSession);


                }

            }


            // The session header may have used up the chunk; the loop then ends with the session
            // waiting for data.
            if(len<=0)
            {
                continue;
            }

            // The payload is complete and only the 2-byte trailer is missing; it is gathered in
            // s_buf, possibly over several calls.
            if(this.genSession.need() == SESSION_END_SIZE)
            {
                // Both trailer bytes are already staged, so the session closes and the next
                // session header is expected.
                if(s_bufLen == SESSION_END_SIZE)
                {
                    int startIdx = 0 ;
                    int esh = BytesUtils.bytesToShort(s_buf, startIdx);

                    ResetBuf();
                    this.genSession = null;
                    this.genSessionIdx++;
                    continue;
                }

                // The chunk holds more than the missing trailer bytes, so only those are taken and
                // the rest is left for the next session.
                if(s_bufLen+len > SESSION_END_SIZE)
                {
                    System.arraycopy(data, idx, s_buf, s_bufLen, SESSION_END_SIZE-s_bufLen);

                    this.genLen += SESSION_END_SIZE-s_bufLen;
                    len -= SESSION_END_SIZE-s_bufLen;
                    idx +=SESSION_END_SIZE-s_bufLen;
                    s_bufLen=SESSION_END_SIZE;
                    int startIdx = 0 ;
                    int esh = BytesUtils.bytesToShort(s_buf, startIdx);


                    ResetBuf();
                    this.genSession = null;
                    this.genSessionIdx++;
                    continue;
                }

                System.arraycopy(data, idx, s_buf,s_bufLen, len);
                s_bufLen += len;
                this.genLen+=len;
                idx+=len;
                len-=len;

                continue;
            }

            // The chunk reaches the end of the payload, so only the remaining payload bytes are
            // written and the trailer is handled on the next pass.
            if(len>= this.genSession.need() - SESSION_END_SIZE)
            {

                if(len>= this.genSession.need() - SESSION_END_SIZE)
                {
                    //填充
                    int l = this.genSession.need() - SESSION_END_SIZE;
                    this.genSession.write(data, idx, l);

                    this.genLen+=l;
                    len-=l;
                    idx+=l;
                }
                continue;
            }

            // The whole chunk is payload and is written in full.
            this.genSession.write(data, idx, len);
            this.genLen+=len;
            len-=len;
            idx+=len;

        }

        if(this.genLen < CMD_HEADER_SIZE)
            return false;

        //完成所有数据包接收
        if(this.genLen >=this.cmdLen)
            return true;

        return false;
    }



}
