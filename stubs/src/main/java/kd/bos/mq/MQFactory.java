// Stand-in for the host platform's message queue: published messages are kept in process, by queue, for
// whoever reads them (no consumer runs here).
package kd.bos.mq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();
    private static final Map<String, List<Object>> QUEUES = new ConcurrentHashMap<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        List<Object> messages = QUEUES.computeIfAbsent(queue, q -> Collections.synchronizedList(new ArrayList<>()));
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                messages.add(message);
            }

            @Override
            public void close() {
            }
        };
    }

    /** The messages published to a queue so far, oldest first. */
    public static List<Object> getMessages(String queue) {
        return QUEUES.getOrDefault(queue, Collections.emptyList());
    }
}
