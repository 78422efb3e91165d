/*
 * Reads Kafka partitions from newest to oldest. It seeks the wrapped consumer to a window of
 * batchSize offsets below each partition's end, buffers polled records in reverse, and emits the
 * window once the position passes its end. The end then drops to the window's start. Partitions
 * whose end meets their beginning offset stay paused. assign must run before poll, since it fills
 * beginnings and ends.
 */
package io.github.welvilix.kafkareverseconsumer;

import java.time.Duration;
import java.util.*;

import org.apache.kafka.clients.consumer.*;
import org.apache.kafka.common.TopicPartition;

/**
 * The reverse consumer over a Kafka consumer, stepping back by batches of offsets.
 *
 */
public class KafkaReverseConsumer<K, V> implements ReverseConsumer<K, V> {

    private final Consumer<K, V> consumer;
    private final int batchSize;
    private final Set<TopicPartition> reachedBeginning = new HashSet<>();
    private final Set<TopicPartition> paused = new HashSet<>();
    private final Map<TopicPartition, List<ConsumerRecord<K, V>>> batches = new HashMap<>();
    /**
     * Offset just past each partition's current window. A partition is finished when this falls to
     * its beginning offset.
     */
    private Map<TopicPartition, Long> beginnings;
    private Map<TopicPartition, Long> ends;

    public KafkaReverseConsumer(Consumer<K, V> consumer, int batchSize) {
        this.consumer = consumer;
        this.batchSize = batchSize;
    }

    @Override
    public Set<TopicPartition> reachedBeginning() {
        return Set.copyOf(reachedBeginning);
    }

    @Override
    public void assign(Collection<TopicPartition> partitions) {
        consumer.assign(partitions);
        beginnings = consumer.beginningOffsets(partitions);
        ends = new HashMap<>();
        consumer.endOffsets(partitions).forEach(this::seekBatch);
    }

    /**
     * With beginning 0, end 250 and batchSize 100, this seeks to 150. Later windows end at 150 and
     * then 50, seeking to 50 and then 0. An end of 0 pauses the partition.
     */
    private void seekBatch(TopicPartition partition, long end) {
        long beginning = beginnings.get(partition);
        ends.put(partition, end);
        if (end > beginning) {
            consumer.seek(partition, Math.max(beginning, end - batchSize));
        } else {
            reachedBeginning.add(partition);
            consumer.pause(reachedBeginning);
        }
    }

    @Override
    public ConsumerRecords<K, V> poll(Duration timeout) {
        ConsumerRecords<K, V> polled = consumer.poll(timeout);
        Map<TopicPartition, List<ConsumerRecord<K, V>>> records = new HashMap<>();
        for (TopicPartition partition : ends.keySet()) {
            long end = ends.get(partition);
            // Records at or past the window end are dropped. Inserting each at index 0 leaves the
            // batch newest first.
            polled.records(partition).stream().filter(record -> record.offset() < end)
                    .forEach(record -> batches.computeIfAbsent(partition, p -> new LinkedList<>()).add(0, record));
            // Partitions paused by the caller or already finished never emit, so their buffered
            // records wait.
            if (!consumer.paused().contains(partition) && consumer.position(partition) >= end) {
                records.put(partition, batches.remove(partition));
                seekBatch(partition, Math.max(beginnings.get(partition), end - batchSize));
            }
        }
        // A window that buffered no records gives null from remove, so it is dropped from the
        // result.
        records.values().removeIf(Objects::isNull);
        return new ConsumerRecords<>(records);
    }

    @Override
    public Set<TopicPartition> paused() {
        return Set.copyOf(paused);
    }

    @Override
    public void pause(Collection<TopicPartition> partitions) {
        consumer.pause(partitions);
        paused.addAll(partitions);
    }

    @Override
    public void resume(Collection<TopicPartition> partitions) {
        consumer.resume(partitions);
        // Re-pausing keeps finished partitions paused even if the caller resumes them.
        consumer.pause(reachedBeginning);
        paused.removeAll(partitions);
    }

    @Override
    public void close() {
        consumer.close();
    }

    @Override
    public void close(Duration timeout) {
        consumer.close(timeout);
    }

    @Override
    public void wakeup() {
        consumer.wakeup();
    }

}
