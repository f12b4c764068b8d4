/*
 * Publishes external-data ids to the fi.ai.buildvoucher queue so that vouchers are built
 * asynchronously by its consumer.
 */
package kd.fi.ai.event;

import java.util.List;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

/**
 * 通过消息队列异步生成凭证
 */
public class BuildVoucherMqUtil {

    /** 生成凭证的队列 */
    public static final String QUEUE = "fi.ai.buildvoucher";

    /**
     * 发送一条消息：需要生成凭证的外部数据id
     */
    public static void buildVoucherByMq(List<?> eventIds) {
        MessagePublisher publisher = MQFactory.get().createSimplePublisher("fi", QUEUE);
        // The publisher is closed in finally, even when publish throws.
        try {
            publisher.publish(eventIds);
        } finally {
            publisher.close();
        }
    }
}
