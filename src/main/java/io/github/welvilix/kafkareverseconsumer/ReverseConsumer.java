package io.github.welvilix.kafkareverseconsumer;

import java.io.Closeable;
import java.time.Duration;
import java.util.Collection;
import java.util.Set;

import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.TopicPartition;

/**
 * The consumer for consuming records in reverse order within partitions.
 * <p>
 * A convenient drop-in replacement for KafkaConsumer,
 * but with a more limited APIs.
 *
 */
public interface ReverseConsumer<K, V> extends Closeable {

    /**
     * Get the partitions that have actually read to beginning.
     * That is, the earliest offset has been reached and consumed.
     *
     * @return Partitions that have actually read to beginning.
     */
    Set<TopicPartition> reachedBeginning();

    /**
     * Manually assign a list of reverse-ordered topic partitions to this consumer.
     *
     * @see KafkaConsumer#assign(Collection) 
     */
    void assign(Collection<TopicPartition> partitions);

    /**
     * Get newly polled records from the assigned reverse-ordered partitions.
     * <p>
     * Note that this manner be called with timeout 0 when paused to empty pre-fetched records.
     * Without calling, {@link #poll(Duration)} will continuously brings back new records.
     *
     * @see KafkaConsumer#poll(Duration) 
     */
    ConsumerRecords<K, V> poll(Duration timeout);

    /**
     * Get the set of paused partitions.
     *
     * @see KafkaConsumer#paused() 
     */
    Set<TopicPartition> paused();

    /**
     * Pause the assigned reverse-ordered partitions.
     *
     * @see KafkaConsumer#pause(Collection)
     */
    void pause(Collection<TopicPartition> partitions);

    /**
     * Resume the assigned reverse-ordered partitions to continue to get records.
     *
     * @see KafkaConsumer#resume(Collection)
     */
    void resume(Collection<TopicPartition> partitions);

    /**
     * @see KafkaConsumer#close()
     */
    @Override
    void close();

    /**
     * @see KafkaConsumer#close(Duration)
     */
    void close(Duration timeout);

    /**
     * @see KafkaConsumer#wakeup() 
     */
    void wakeup();

}
