/*
 * Drives on-demand audit jobs in the brokers through two topics, each used at partition 0.
 * Requests are written to the request topic as Properties text, keyed by broker id or by the
 * stop-all key, and broker states are read back from the status topic. Every status read scans
 * that partition from its start and keeps the last state per job and broker. Each start narrows
 * the cluster's replicas to the chosen topics, partitions or broker, takes its job id from the
 * request partition's end offset, sends one request per broker and then polls for answers for up
 * to 30 seconds.
 */
package kafka.durability.ondemand;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kafka.tier.tools.RecoveryUtils;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.OffsetSpec;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.TopicPartitionInfo;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Starts on-demand audit jobs in the brokers, reads their status and stops them. Requests and
 * states travel through two internal topics of the cluster: a start request goes to each broker
 * that holds targets, and each broker publishes its job's state back.
 */
public class OnDemandAuditJobOrchestrator {
    public static final String REQUEST_TOPIC = "_audit-job-requests";
    public static final String STATUS_TOPIC = "_audit-job-status";
    /**
     * Used as the record key of a stop request, where a start request carries a broker id.
     */
    static final String STOP_ALL_KEY = "all";
    /**
     * Bounds each wait in awaitStatuses; with its 200 ms sleeps that comes to about 150 rereads of
     * the status topic.
     */
    private static final Duration WAIT = Duration.ofSeconds(30);

    private final String bootstrapServers;
    /**
     * Boxed flags: a null flag is sent the same as false.
     */
    private final Boolean forceStart;
    private final Boolean compactionCheckNeeded;

    public OnDemandAuditJobOrchestrator(String bootstrapServers, Boolean forceStart, Boolean compactionCheckNeeded) {
        this.bootstrapServers = bootstrapServers;
        this.forceStart = forceStart;
        this.compactionCheckNeeded = compactionCheckNeeded;
    }

    /**
     * The file lists one topic partition per line, as topic-partition (for example orders-0).
     */
    public void startOnDemandAuditJobBasedOnConfig(String file) throws Exception {
        // A set, so a partition listed twice is audited once; blank lines are skipped and the rest
        // are trimmed before parsing.
        Set<TopicPartition> partitions = new HashSet<>();
        for (String line : Files.readAllLines(Path.of(file))) {
            if (!line.isBlank())
                partitions.add(RecoveryUtils.parseTopicPartition(line.trim()));
        }
        // Topics are left null because start takes them from the partitions.
        start(null, partitions, Optional.empty());
    }

    public void startOnDemandJobForTopicPartitionOnBroker(String topic, Set<Integer> partitions, int brokerId) throws Exception {
        start(null, topicPartitions(topic, partitions), Optional.of(brokerId));
    }

    public void startOnDemandAuditJobForBroker(int brokerId) throws Exception {
        // With no topics or partitions every topic in the cluster is described, and only replicas
        // on this broker are kept.
        start(null, null, Optional.of(brokerId));
    }

    public void startOnDemandAuditJobForTopic(String topic) throws Exception {
        start(Set.of(topic), null, Optional.empty());
    }

    public void startOnDemandJobForTopicPartition(String topic, Set<Integer> partitions) throws Exception {
        start(null, topicPartitions(topic, partitions), Optional.empty());
    }

    public void startOnDemandAuditJobForCluster() throws Exception {
        start(null, null, Optional.empty());
    }

    public void getAuditJobStatus(Optional<Integer> brokerId, boolean detail, int jobId) {
        // A job with no state yet in the status topic counts as not found.
        Map<Integer, Properties> states = readStatuses().getOrDefault(jobId, Map.of());
        List<Properties> shown = states.values().stream()
                .filter(state -> brokerId.isEmpty() || brokerId.get() == Integer.parseInt(state.getProperty("brokerId")))
                .collect(Collectors.toList());
        if (shown.isEmpty()) {
            System.out.println("No audit job with id " + jobId + brokerId.map(id -> " on broker " + id).orElse("") + " was found.");
            return;
        }
        for (Properties state : shown) {
            printState(state);
            if (detail) {
                // The TreeMap sorts the keys, so result lines print in key order with the result.
                // prefix removed, e.g. result.x prints as x.
                new TreeMap<>(state).forEach((key, value) -> {
                    if (key.toString().startsWith("result."))
                        System.out.println("    " + key.toString().substring("result.".length()) + ": " + value);
                });
            }
        }
    }

    public void stopAuditJobs() throws Exception {
        // Jobs running before the stop, noted as job id and broker id joined by a dash, e.g. job 5
        // on broker 2 as 5-2, which stateOf splits apart again.
        Set<String> running = new HashSet<>();
        readStatuses().forEach((jobId, states) -> states.forEach((brokerId, state) -> {
            if ("RUNNING".equals(state.getProperty("state")))
                running.add(jobId + "-" + brokerId);
        }));
        Properties request = new Properties();
        request.setProperty("type", "stop");
        send(Map.of(STOP_ALL_KEY, request));
        System.out.println("Sent a stop request to every broker.");
        // Done once none of those is RUNNING any more; a key with no state at all counts as
        // stopped. After 30 seconds the last read is used as it stands.
        Map<Integer, Map<Integer, Properties>> statuses = awaitStatuses(all -> running.stream()
                .noneMatch(key -> "RUNNING".equals(stateOf(all, key))));
        statuses.forEach((jobId, states) -> states.forEach((brokerId, state) -> {
            if (running.contains(jobId + "-" + brokerId))
                printState(state);
        }));
    }

    /**
     * Partitions, when given, replace topics; with neither, all topics are listed. A present
     * brokerId limits the targets to that broker's replicas.
     */
    private void start(Collection<String> topics, Set<TopicPartition> partitions, Optional<Integer> brokerId) throws Exception {
        Map<Integer, List<TopicPartition>> targets = new TreeMap<>();
        int jobId;
        try (Admin admin = admin()) {
            if (brokerId.isPresent() && admin.describeCluster().nodes().get().stream().noneMatch(node -> node.id() == brokerId.get())) {
                System.out.println("Broker " + brokerId.get() + " is not in the cluster.");
                return;
            }
            if (partitions != null)
                topics = partitions.stream().map(TopicPartition::topic).collect(Collectors.toSet());
            else if (topics == null)
                topics = admin.listTopics().names().get();
            Set<TopicPartition> existing = new HashSet<>();
            // Each topic has its own future, so a missing topic can be told apart from other
            // failures.
            for (Map.Entry<String, KafkaFuture<TopicDescription>> entry : admin.describeTopics(topics).topicNameValues().entrySet()) {
                TopicDescription description;
                try {
                    description = entry.getValue().get();
                } catch (ExecutionException e) {
                    // Anything but an unknown topic is rethrown; an unknown topic ends the whole
                    // start with no request sent.
                    if (!(e.getCause() instanceof UnknownTopicOrPartitionException))
                        throw e;
                    System.out.println("Topic " + entry.getKey() + " does not exist.");
                    return;
                }
                for (TopicPartitionInfo info : description.partitions()) {
                    TopicPartition topicPartition = new TopicPartition(description.name(), info.partition());
                    // Every partition of the described topics is noted, including those filtered
                    // out below, for the existence check after the loop.
                    existing.add(topicPartition);
                    if (partitions != null && !partitions.contains(topicPartition))
                        continue;
                    // Every replica, not only the leader, gets the partition, so a partition with
                    // three replicas is audited on three brokers.
                    for (Node replica : info.replicas()) {
                        if (brokerId.isEmpty() || brokerId.get() == replica.id())
                            targets.computeIfAbsent(replica.id(), id -> new ArrayList<>()).add(topicPartition);
                    }
                }
            }
            // One requested partition that its topic does not have ends the start before anything
            // is sent.
            if (partitions != null) {
                for (TopicPartition topicPartition : partitions) {
                    if (!existing.contains(topicPartition)) {
                        System.out.println("Partition " + topicPartition + " does not exist.");
                        return;
                    }
                }
            }
            if (targets.isEmpty()) {
                System.out.println("No partitions to audit" + brokerId.map(id -> " on broker " + id).orElse("") + ".");
                return;
            }
            TopicPartition requests = new TopicPartition(REQUEST_TOPIC, 0);
            // The job id is the request partition's end offset plus one, e.g. records at offsets 0
            // to 3 give end offset 4 and job id 5. The Admin client closes when this block ends,
            // before any request goes out.
            jobId = (int) admin.listOffsets(Map.of(requests, OffsetSpec.latest())).partitionResult(requests).get().offset() + 1;
        }
        // One request per target broker, keyed by its id as a string; this TreeMap orders keys as
        // text, so broker 10 is sent before broker 2.
        Map<String, Properties> perBroker = new TreeMap<>();
        targets.forEach((id, brokerPartitions) -> {
            Properties request = new Properties();
            request.setProperty("type", "start");
            request.setProperty("jobId", String.valueOf(jobId));
            // Boolean.TRUE.equals turns a null flag into false.
            request.setProperty("force", String.valueOf(Boolean.TRUE.equals(forceStart)));
            request.setProperty("compactionCheck", String.valueOf(Boolean.TRUE.equals(compactionCheckNeeded)));
            // The broker's partitions as topic-partition names joined by commas, e.g.
            // orders-0,orders-1.
            request.setProperty("partitions", brokerPartitions.stream().map(TopicPartition::toString).collect(Collectors.joining(",")));
            perBroker.put(String.valueOf(id), request);
        });
        send(perBroker);
        System.out.println("Requested audit job " + jobId + " on brokers " + targets.keySet());
        // Waits until every targeted broker has published a state for this job, or until the 30
        // seconds run out.
        Map<Integer, Properties> answers = awaitStatuses(all -> all.getOrDefault(jobId, Map.of()).size() == targets.size())
                .getOrDefault(jobId, Map.of());
        // Brokers print in id order; one with no state when the wait ends is reported as not
        // having answered.
        for (Integer id : targets.keySet()) {
            if (answers.containsKey(id))
                printState(answers.get(id));
            else
                System.out.println("Audit job " + jobId + " on broker " + id + ": no answer yet");
        }
    }

    /**
     * A missing property prints as null; the reason is appended only when present.
     */
    private static void printState(Properties state) {
        String reason = state.getProperty("reason");
        System.out.println("Audit job " + state.getProperty("jobId") + " on broker " + state.getProperty("brokerId") + ": " +
                state.getProperty("state") + ", " + state.getProperty("partitionsDone") + " of " +
                state.getProperty("partitionsTotal") + " partitions audited" + (reason == null ? "" : " (" + reason + ")"));
    }

    private static String stateOf(Map<Integer, Map<Integer, Properties>> all, String jobAndBroker) {
        String[] ids = jobAndBroker.split("-");
        Properties state = all.getOrDefault(Integer.parseInt(ids[0]), Map.of()).get(Integer.parseInt(ids[1]));
        return state == null ? null : state.getProperty("state");
    }

    private Map<Integer, Map<Integer, Properties>> awaitStatuses(Predicate<Map<Integer, Map<Integer, Properties>>> done)
            throws InterruptedException {
        // The first read happens before any sleep, and the last read is returned whether or not
        // done holds at the deadline.
        long deadline = System.currentTimeMillis() + WAIT.toMillis();
        Map<Integer, Map<Integer, Properties>> statuses = readStatuses();
        while (!done.test(statuses) && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
            statuses = readStatuses();
        }
        return statuses;
    }

    /**
     * The latest state of every job, by job id and broker id, read from the status topic.
     */
    private Map<Integer, Map<Integer, Properties>> readStatuses() {
        Map<Integer, Map<Integer, Properties>> statuses = new TreeMap<>();
        // A fresh consumer per call, assigned without a group, so nothing is committed and each
        // call reads from the start of the partition.
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(clientProps(), new StringDeserializer(), new StringDeserializer())) {
            TopicPartition partition = new TopicPartition(STATUS_TOPIC, 0);
            consumer.assign(List.of(partition));
            consumer.seekToBeginning(List.of(partition));
            // The end offset is taken once, so states written while this loop runs are left for
            // the next read.
            long end = consumer.endOffsets(List.of(partition)).get(partition);
            while (consumer.position(partition) < end) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
                    Properties state = decode(record.value());
                    // A later record for the same job and broker replaces the earlier one, so each
                    // entry ends up holding the latest state.
                    statuses.computeIfAbsent(Integer.parseInt(state.getProperty("jobId")), id -> new TreeMap<>())
                            .put(Integer.parseInt(state.getProperty("brokerId")), state);
                }
            }
        }
        return statuses;
    }

    private void send(Map<String, Properties> requests) throws Exception {
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(clientProps(), new StringSerializer(), new StringSerializer())) {
            for (Map.Entry<String, Properties> request : requests.entrySet())
                producer.send(new ProducerRecord<>(REQUEST_TOPIC, request.getKey(), encode(request.getValue()))).get();
        }
    }

    private Admin admin() {
        return Admin.create(clientProps());
    }

    /**
     * Only the bootstrap servers are set; every other client setting keeps its default.
     */
    private Properties clientProps() {
        Properties props = new Properties();
        props.put(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        return props;
    }

    private static Set<TopicPartition> topicPartitions(String topic, Set<Integer> partitions) {
        return partitions.stream().map(partition -> new TopicPartition(topic, partition)).collect(Collectors.toSet());
    }

    /**
     * Properties.store writes a date comment line ahead of the escaped key=value lines; decode
     * skips comment lines, so the two round-trip.
     */
    static String encode(Properties props) {
        StringWriter writer = new StringWriter();
        try {
            props.store(writer, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return writer.toString();
    }

    static Properties decode(String text) {
        Properties props = new Properties();
        try {
            props.load(new StringReader(text));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return props;
    }
}
