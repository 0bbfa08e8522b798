/*
 * StartTrac runs a worker thread that goes through TTL 1 to 30. For each TTL it starts up to tries
 * ping processes until one answers, sends the hop, and ends after the first hop whose reply
 * carries a time. mStopped and mPing are shared with StopTrac, which sets the flag and destroys
 * the running ping so the worker's read ends early. The flag is checked before every message, so
 * nothing is sent after a stop.
 */
package com.privotix.unityplugin;

import com.weltara.sdk.flog.FLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Traces the route to a host with the system's ping: one echo a try with the time-to-live raised
 * hop by hop. Each hop goes to the game's object as OnTracRoute "ttl|address|ms" ("ttl|*|-1" when
 * no try got an answer); the end as OnTracRouteEnd "host|reached" (true or false), or "host|stopped"
 * when a running trace is stopped and StopTrac is not silent.
 */
public class TracRoute {
    private static final String TAG = "TracRoute";
    private static final int MAX_HOPS = 30;
    // "64 bytes from 1.2.3.4: icmp_seq=1 ttl=64 time=0.3 ms" or "From 1.2.3.4 icmp_seq=1 Time to live exceeded"
    private static final Pattern FROM = Pattern.compile("[Ff]rom ([^ :]+)");
    private static final Pattern TIME = Pattern.compile("time=([0-9.]+)");

    public String UnityMessageObj = "";
    private volatile boolean mStopped = false;
    private volatile Process mPing = null;
    private String mHost = "";

    public void StartTrac(final String host, final int tries) {
        mHost = host;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean reached = false;
                for (int ttl = 1; ttl <= MAX_HOPS && !reached && !mStopped; ttl++) {
                    String hop = ttl + "|*|-1";
                    // Math.max makes a tries of zero or less still send one probe per hop.
                    for (int i = 0; i < Math.max(tries, 1) && !mStopped; i++) {
                        String[] answer = Ping(host, ttl);
                        if (answer != null) {
                            // A hop counts as the target only when its reply carried a time; a
                            // router's time-exceeded reply leaves reached false, and the trace
                            // goes on.
                            reached = answer[1] != null;
                            hop = ttl + "|" + answer[0] + "|" + (reached ? answer[1] : "-1");
                            break;
                        }
                    }
                    if (!mStopped)
                        UnityHelper.SafeUnitySendMessage(UnityMessageObj, "OnTracRoute", hop);
                }
                if (!mStopped)
                    UnityHelper.SafeUnitySendMessage(UnityMessageObj, "OnTracRouteEnd", host + "|" + reached);
                // After a natural end the trace is marked stopped, so a later StopTrac finds
                // nothing running and sends no stopped message.
                mStopped = true;
            }
        }, "TracRoute").start();
    }

    public void StopTrac(boolean silent) {
        boolean running = !mStopped;
        mStopped = true;
        Process ping = mPing;
        if (ping != null)
            ping.destroy();
        if (running && !silent)
            UnityHelper.SafeUnitySendMessage(UnityMessageObj, "OnTracRouteEnd", mHost + "|stopped");
    }

    /** One echo with the given time-to-live: {address, ms} from the host, {address, null} from a router, null without answer. */
    private String[] Ping(String host, int ttl) {
        try {
            // -c 1 sends one echo, -W 1 waits one second for it, -n skips name lookup and -t sets
            // the time-to-live; mPing is published so that StopTrac can destroy it.
            mPing = new ProcessBuilder("ping", "-c", "1", "-W", "1", "-n", "-t", String.valueOf(ttl), host)
                    .redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(mPing.getInputStream()));
            String[] answer = null;
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                Matcher from = FROM.matcher(line);
                Matcher time = TIME.matcher(line);
                // Only the first matching line is kept, but reading continues to the end, so the
                // output is drained before waitFor.
                if (answer == null && from.find() && (time.find() || line.contains("exceeded")))
                    answer = new String[]{from.group(1), line.contains("exceeded") ? null : time.group(1)};
            }
            mPing.waitFor();
            return answer;
        } catch (Throwable e) {
            FLog.e(TAG, "ping " + host + " ttl " + ttl + ": " + e);
            return null;
        }
    }
}
