// Stand-in for a broker's on-demand audit side, which the served Kafka lacks. It reads the audit
// requests addressed to its broker from the cluster, audits each partition from the cluster's real
// state (offsets, replicas in sync, the topic's cleanup.policy) and publishes the job's state back.
package kafka.durability.ondemand;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kafka.tier.tools.RecoveryUtils;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.admin.OffsetSpec;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.TopicPartitionInfo;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.config.TopicConfig;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;

public class AuditBrokerStandIn implements AutoCloseable {
    private final int brokerId;
    private final long pauseMsPerPartition;
    private final Properties clientProps = new Properties();
    private final ExecutorService jobs = Executors.newSingleThreadExecutor();
    private Admin admin;
    private KafkaProducer<String, String> producer;
    private KafkaConsumer<String, String> consumer;
    private Thread poller;
    private volatile Job current;

    private static final class Job {
        final Properties state = new Properties();
        final CountDownLatch stop = new CountDownLatch(1);
        Future<?> future;
    }

    public AuditBrokerStandIn(String bootstrapServers, int brokerId, long pauseMsPerPartition) {
        this.brokerId = brokerId;
        this.pauseMsPerPartition = pauseMsPerPartition;
        clientProps.put(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
    }

    public AuditBrokerStandIn start() throws Exception {
        admin = Admin.create(clientProps);
        Set<String> existing = admin.listTopics().names().get();
        List<NewTopic> missing = new ArrayList<>();
        for (String topic : List.of(OnDemandAuditJobOrchestrator.REQUEST_TOPIC, OnDemandAuditJobOrchestrator.STATUS_TOPIC)) {
            if (!existing.contains(topic))
                missing.add(new NewTopic(topic, 1, (short) 1));
        }
        admin.createTopics(missing).all().get();
        producer = new KafkaProducer<>(clientProps, new StringSerializer(), new StringSerializer());
        consumer = new KafkaConsumer<>(clientProps, new StringDeserializer(), new StringDeserializer());
        TopicPartition requests = new TopicPartition(OnDemandAuditJobOrchestrator.REQUEST_TOPIC, 0);
        consumer.assign(List.of(requests));
        consumer.seekToEnd(List.of(requests));
        consumer.position(requests);
        poller = new Thread(this::poll, "audit-broker-" + brokerId);
        poller.start();
        return this;
    }

    private void poll() {
        try {
            while (true) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
                    Properties request = OnDemandAuditJobOrchestrator.decode(record.value());
                    if ("stop".equals(request.getProperty("type")))
                        stopCurrent();
                    else if (String.valueOf(brokerId).equals(record.key()))
                        startJob(request);
                }
            }
        } catch (WakeupException e) {
            // closing
        } finally {
            consumer.close();
        }
    }

    private void startJob(Properties request) {
        Job job = new Job();
        job.state.setProperty("jobId", request.getProperty("jobId"));
        job.state.setProperty("brokerId", String.valueOf(brokerId));
        String[] partitions = request.getProperty("partitions").split(",");
        job.state.setProperty("partitionsTotal", String.valueOf(partitions.length));
        job.state.setProperty("partitionsDone", "0");
        Job running = current;
        if (running != null && !running.future.isDone()) {
            if (!Boolean.parseBoolean(request.getProperty("force"))) {
                job.state.setProperty("reason", "audit job " + running.state.getProperty("jobId") + " is still running");
                publish(job, "REJECTED");
                return;
            }
            stopCurrent();
        }
        boolean compactionCheck = Boolean.parseBoolean(request.getProperty("compactionCheck"));
        current = job;
        publish(job, "RUNNING");
        job.future = jobs.submit(() -> run(job, partitions, compactionCheck));
    }

    private void stopCurrent() {
        Job running = current;
        if (running != null && running.future != null && !running.future.isDone()) {
            running.stop.countDown();
            try {
                running.future.get();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void run(Job job, String[] partitions, boolean compactionCheck) {
        try {
            int done = 0;
            for (String partition : partitions) {
                if (job.stop.await(done == 0 ? 0 : pauseMsPerPartition, TimeUnit.MILLISECONDS)) {
                    publish(job, "STOPPED");
                    return;
                }
                job.state.setProperty("result." + partition, audit(RecoveryUtils.parseTopicPartition(partition), compactionCheck));
                job.state.setProperty("partitionsDone", String.valueOf(++done));
                publish(job, done == partitions.length ? "COMPLETED" : "RUNNING");
            }
        } catch (InterruptedException e) {
            publish(job, "STOPPED");
        }
    }

    private String audit(TopicPartition partition, boolean compactionCheck) {
        try {
            long earliest = admin.listOffsets(Map.of(partition, OffsetSpec.earliest())).partitionResult(partition).get().offset();
            long latest = admin.listOffsets(Map.of(partition, OffsetSpec.latest())).partitionResult(partition).get().offset();
            TopicDescription description = admin.describeTopics(List.of(partition.topic())).allTopicNames().get().get(partition.topic());
            TopicPartitionInfo info = description.partitions().get(partition.partition());
            List<Integer> replicas = info.replicas().stream().map(node -> node.id()).toList();
            List<Integer> isr = info.isr().stream().map(node -> node.id()).toList();
            String result = (isr.containsAll(replicas) ? "OK" : "UNDER_REPLICATED") + ": offsets " + earliest + ".." + latest +
                ", " + (latest - earliest) + " records, replicas " + replicas + ", in sync " + isr;
            if (compactionCheck) {
                ConfigResource topic = new ConfigResource(ConfigResource.Type.TOPIC, partition.topic());
                String policy = admin.describeConfigs(List.of(topic)).all().get().get(topic)
                    .get(TopicConfig.CLEANUP_POLICY_CONFIG).value();
                result += ", cleanup.policy=" + policy + (policy.contains(TopicConfig.CLEANUP_POLICY_COMPACT) ? " (compacted)" : " (not compacted)");
            }
            return result;
        } catch (Exception e) {
            return "FAILED: " + e.getCause();
        }
    }

    private void publish(Job job, String state) {
        job.state.setProperty("state", state);
        try {
            producer.send(new ProducerRecord<>(OnDemandAuditJobOrchestrator.STATUS_TOPIC,
                job.state.getProperty("jobId") + "-" + brokerId, OnDemandAuditJobOrchestrator.encode(job.state))).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() throws InterruptedException {
        if (poller != null) {
            consumer.wakeup();
            poller.join();
            stopCurrent();
            jobs.shutdown();
            producer.close();
            admin.close();
        }
    }
}
