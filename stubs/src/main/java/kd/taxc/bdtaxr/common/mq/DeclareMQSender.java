// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.mq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** Sends declaration messages: here each message is appended to {@link #MESSAGES}. */
public class DeclareMQSender {
    /** Every message sent: the declaration id, the date, the message type and the action. */
    public static final List<Map<String, Object>> MESSAGES = Collections.synchronizedList(new ArrayList<>());

    public static void sendMQ(DynamicObject declare, Date date, String type, String act) {
        Map<String, Object> message = new HashMap<>();
        message.put("sbbid", declare.getPkValue());
        message.put("date", date);
        message.put("type", type);
        message.put("act", act);
        MESSAGES.add(message);
    }
}
