package biz.garrivia.sonnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * A command as the sender writes it, read back by the receiver from reads cut at any byte.
 */
public class SOnNetCmdTest {

    @Test(timeout = 10000)
    public void readsACommandCutInsideItsHeadersAndBeforeTheTrailer() {
        byte[] payload = "{\"files\":[\"clip0001.mp4\"]}".getBytes();
        SOnNetCmd sent = new SOnNetCmd(1);
        sent.add(new SOnNetCmd.ByteSession(24, payload));
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        for (byte[] part; (part = sent.genData()) != null; ) wire.write(part, 0, part.length);
        byte[] bytes = wire.toByteArray();

        // cuts: inside the command header, inside the session header, right before the trailer
        int[] cuts = {5, SOnNetCmd.CMD_HEADER_SIZE + 3, bytes.length - SOnNetCmd.SESSION_END_SIZE, bytes.length};
        SOnNetCmd received = new SOnNetCmd(SOnNetCmd.CMD_TYPE_UNKNOW);
        boolean done = false;
        int from = 0;
        for (int cut : cuts) {
            done = received.fillData(Arrays.copyOfRange(bytes, from, cut), cut - from, "/tmp");
            from = cut;
        }
        assertTrue(done);
        assertEquals(1, received.cmd);
        assertEquals(24, received.sessions.get(0).session);
        assertArrayEquals(payload, ((SOnNetCmd.ByteSession) received.sessions.get(0)).bdata);

        // a session shorter than its own header and trailer is refused
        byte[] bad = Arrays.copyOf(bytes, SOnNetCmd.CMD_HEADER_SIZE + SOnNetCmd.SESSION_HEADER_SIZE);
        System.arraycopy(BytesUtils.intToBytes(3), 0, bad, SOnNetCmd.CMD_HEADER_SIZE + 2, 4);
        assertFalse(new SOnNetCmd(SOnNetCmd.CMD_TYPE_UNKNOW).fillData(bad, bad.length, "/tmp"));
    }
}
