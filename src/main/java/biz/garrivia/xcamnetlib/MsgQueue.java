/*
 * Keeps a bounded list of log lines and, once a TextView is attached, rewrites the whole view with
 * every line after each change.
 */
package biz.garrivia.xcamnetlib;

import android.widget.TextView;

import java.util.ArrayList;

public class MsgQueue {
    int max_msg_num = 50;
    ArrayList<String> msgs;
    TextView msg_wnd;

    public MsgQueue() {
        msgs = new ArrayList<>();
    }

    public MsgQueue(int max_msg_num) {
        msgs = new ArrayList<>();
        this.max_msg_num = max_msg_num;
    }

    public void setTextWindows(TextView msg_wnd) {
        this.msg_wnd = msg_wnd;
    }

    public void reset() {
        msgs.clear();
        if (msg_wnd != null) {
            updateWindows();
        }
    }

    /**
     * Drops the oldest line once 50 are held, so this path keeps the list at 50 lines or fewer
     * however large max_msg_num is.
     */
    public void update(String msg) {
        if (msgs.size() >= 50)
            msgs.remove(0);
        msgs.add(msg);
        if (msg_wnd != null) {
            updateWindows();
        }
    }

    /**
     * If the combined size exceeds the limit, the old lines are discarded and the caller's list
     * itself becomes the store, and the limit is raised to that list's size when it is larger;
     * with limit 50, 40 lines held and 20 passed, only those 20 remain.
     */
    public void append(ArrayList<String> pmsgs) {
        if (msgs.size() + pmsgs.size() > max_msg_num) {
            msgs.clear();
            if (pmsgs.size() > max_msg_num) {
                max_msg_num = pmsgs.size();
            }
            msgs = pmsgs;
        } else {
            msgs.addAll(pmsgs);
        }

        if (msg_wnd != null) {
            updateWindows();
        }
    }

    /**
     * Ends each line with a newline; an empty list gives an empty string.
     */
    public String genMsg() {
        String msg = "";
        for (int i = 0; i < msgs.size(); i++) {
            msg += msgs.get(i);
            msg += "\n";
        }
        return msg;
    }

    /**
     * TextView.setText must run on the thread that owns the view, so any call that reaches this
     * method must come from that thread.
     */
    private void updateWindows() {
        msg_wnd.setText(genMsg());
    }

}
