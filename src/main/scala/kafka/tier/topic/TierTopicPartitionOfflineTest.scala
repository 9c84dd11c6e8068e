/*
 * Checks tiering when one of the two tier-state metadata partitions goes offline. Partition 1 of
 * the tier topic is moved onto brokers that host no replica of partition 0. Two tiered topics are
 * then placed on partition 0's replica set, one per tier-state partition, and every partition-1
 * replica is shut down. Next, data is produced to both topics. The test then checks that a
 * broker's tier consumer max-listening metric never drops across samples, and that the topic whose
 * metadata goes to the online partition still gets segments tiered.
 */
package kafka.tier.topic

import java.util.{Collections, Optional}
import java.util.concurrent.TimeUnit

import kafka.server.BaseRequestTest
import kafka.tier.TopicIdPartition
import kafka.utils.TestUtils
import org.apache.kafka.clients.admin.NewPartitionReassignment
import org.apache.kafka.common.TopicPartition
import org.junit.{Before, Test}

import scala.jdk.CollectionConverters._

class TierTopicPartitionOfflineTest extends BaseRequestTest {
  /**
   * Six brokers leave some brokers outside partition 0's replica set, and reassignTierPartition
   * moves tier partition 1 onto those brokers.
   */
  override def brokerCount: Int = 6

  val topic1 = "foo"
  val topic2 = "bar"
  val tierTopic = "_confluent-tier-state"

  serverConfig.put(kafka.server.KafkaConfig.TierFeatureProp, "true")
  serverConfig.put(kafka.server.KafkaConfig.TierBackendProp, "mock")
  serverConfig.put(kafka.server.KafkaConfig.TierS3BucketProp, "mybucket")
  serverConfig.put(kafka.server.KafkaConfig.TierLocalHotsetBytesProp, "0")
  // Must match the count passed to TierTopicPartitioner in getTierTopicPartition, or the test's
  // idea of which tier partition a topic uses will be wrong.
  serverConfig.put(kafka.server.KafkaConfig.TierMetadataNumPartitionsProp, "2")
  serverConfig.put(kafka.server.KafkaConfig.MinInSyncReplicasProp, "2")
  // Short intervals for flushing, tier-state commits and tier topic polling let the waits below
  // finish within their timeouts.
  serverConfig.put(kafka.server.KafkaConfig.LogFlushSchedulerIntervalMsProp, "10")
  serverConfig.put(kafka.server.KafkaConfig.TierPartitionStateCommitIntervalProp, "10")
  serverConfig.put(kafka.server.KafkaConfig.TierMetadataMaxPollMsProp, "10")
  serverConfig.put(kafka.server.KafkaConfig.TierArchiverNumThreadsProp, "1")

  /**
   * Copies every class-level serverConfig entry into each broker's properties.
   */
  override def brokerPropertyOverrides(properties: java.util.Properties): Unit = {
    serverConfig.stringPropertyNames.forEach {
      key: String =>
        properties.put(key, serverConfig.get(key))
    }
  }

  val props = new java.util.Properties()
  @Before
  def prepareForTest(): Unit = {
    // The shared props object is cleared before each test so entries from an earlier run do not
    // leak in.
    props.clear()
    props.put("confluent.tier.enable", "true")
    // Tiny segments make logs roll after a few small batches, which gives the archiver segments to
    // upload.
    props.put("segment.bytes", "2048")
    props.put("confluent.tier.local.hotset.bytes", "1")
    props.put("confluent.tier.local.hotset.ms", "-1")
    props.put("retention.bytes", "-1")
  }

  @Test
  def testArchiverWhenTierPartitionIsOffline(): Unit = {
    // wait until leader is elected
    TestUtils.waitUntilControllerElected(zkClient)
    // Both tier-state partitions must exist in metadata before they are described and reassigned.
    TestUtils.waitUntilMetadataIsPropagated(servers, tierTopic, 0)
    TestUtils.waitUntilMetadataIsPropagated(servers, tierTopic, 1)

    val admin = createAdminClient()
    // The first list is partition 0's replicas, used as the assignment for the test topics; the
    // second is the new replica set of partition 1, which is later shut down.
    val (leaderTierTopicPartition, inMemoryReplicasForTierTopic) = reassignTierPartition(admin)
    val topicPartition1 = new TopicPartition(topic1, 0)
    val numMessages = 100
    // The topic has one partition whose replicas are partition 0's replica set; (0) takes the
    // leader of partition 0.
    var leader1 = createTopic(topic1, Map(0 -> leaderTierTopicPartition), props)(0)
    val log1 = serverForId(leader1).get.replicaManager.getLog(topicPartition1).get
    val tierStatePartitionForTopic1 = getTierTopicPartition(log1.topicIdPartition.get)
    // Picks the other tier partition: if topic1 maps to 1, the second topic must map to 0, and the
    // reverse.
    val tierStatePartitionForTopic2 = if (tierStatePartitionForTopic1 == 0) 1 else 0
    val (leader2, topicPartition2) = createSecondTieredTopic(admin, tierStatePartitionForTopic2, leaderTierTopicPartition)
    // The two lists are disjoint by construction, so this stops every replica of tier partition 1
    // and leaves both topic leaders running.
    for (r <- inMemoryReplicasForTierTopic) {
      if (!leaderTierTopicPartition.contains(r)) {
        serverForId(r).get.shutdown()
      }
    }
    debug("tier topic partition 1 is now offline")
    // produce more data to the online tier topic partition
    if (tierStatePartitionForTopic1 == 0) {
      TestUtils.generateAndProduceMessages(servers.toSeq, topicPartition1.topic(), numMessages)
      TestUtils.generateAndProduceMessages(servers.toSeq, topicPartition2.topic(), numMessages)
      verifyMaterializationLag(leader2)
      appendMessagesAndVerifyTier(leader1, topicPartition1, numSegments = 5)
    } else {
      TestUtils.generateAndProduceMessages(servers.toSeq, topicPartition1.topic(), numMessages)
      TestUtils.generateAndProduceMessages(servers.toSeq, topicPartition2.topic(), numMessages)
      // is leader1 their correct or should it be leader2?
      verifyMaterializationLag(leader1)
      appendMessagesAndVerifyTier(leader2, topicPartition2, numSegments = 5)
    }
  }

  /**
   * Samples the metric five times, 5 s apart. Each reading must be at least the previous one, and
   * the first is compared with 0.0. Fails if the broker has no tier topic consumer.
   */
  private def verifyMaterializationLag(brokerId: Int): Unit = {
    val maxListeningMs = serverForId(brokerId).get.replicaManager.tierReplicaComponents.logComponents.topicConsumerOpt.get.maxListeningMsMetricName
    var curr = 0.0
    var prev = 0.0

    // run a check for a few iterations to ensure we aren't accumulating lag
    for (_ <- 1 to 5) {
      Thread.sleep(5000)

      prev = curr
      curr = serverForId(brokerId).get.metrics.metric(maxListeningMs).metricValue.asInstanceOf[Double]
      info(s"curr: $curr prev $prev")
      assert(curr >= prev)
    }
  }

  /**
   * Creates a second tiered-enabled topic such that the tier topic partition it uses is set
   * to expectedTierPartition. For this, we have to create several topics, checking the tier topic
   * partition each one uses and deleting it if it not equals expectedTierPartition.
   * @param expectedTierPartition the desired tier partition number
   * @return the leader and the TopicPartition for the newly created topic
   */
  private def createSecondTieredTopic(admin: org.apache.kafka.clients.admin.Admin,
                                      expectedTierPartition: Int,
                                      assignment: List[Int]): (Int, TopicPartition) = {
    var done = false
    var idx = -1
    var leader = 0
    var name = ""
    // Tries names bar-0, bar-1, ... in turn, deleting each topic that maps to the wrong tier
    // partition. A fresh name each round means a deleted topic is never recreated under the same
    // name.
    while (!done) {
      idx += 1
      name = topic2 + "-" + idx
      leader = createTopic(name, Map(0 -> assignment), props)(0)
      val log = serverForId(leader).get.replicaManager.getLog(new TopicPartition(name, 0)).get
      val toTierPart = getTierTopicPartition(log.topicIdPartition.get)
      info(s"Created TopicPartition $name that will append metadata to tier partition $toTierPart. " +
        s"Expected tier partition: $expectedTierPartition")
      if (toTierPart != expectedTierPartition)
        // Waits at most 500 ms for the deletion; a slower deletion throws.
        admin.deleteTopics(List(name).asJavaCollection).all().get(500, TimeUnit.MILLISECONDS)
      else
        done = true
    }
    return (leader, new TopicPartition(name, 0))
  }

  private def getTierTopicPartition(topicIdPartition: TopicIdPartition): Int = {
    return new TierTopicPartitioner(2).partitionId(topicIdPartition)
  }

  private def appendMessagesAndVerifyTier(leaderId: Int,
                                          tp: TopicPartition,
                                          numSegments: Int = 5) {
    val log = serverForId(leaderId).get.replicaManager.getLog(tp).get
    val numMessages = 50
    var logEndOffset = log.logEndOffset
    val initTotalSegments = log.numberOfSegments
    // Produces 50 messages per round until the log has more than numSegments new segments. The
    // expected end offset is advanced by 50 for each round.
    while (log.numberOfSegments <= initTotalSegments + numSegments) {
      // append messages to ensure sufficient number of segments for upload to cold storage
      TestUtils.generateAndProduceMessages(servers.toSeq, tp.topic(), numMessages)
      logEndOffset += numMessages
    }

    // wait until messages are written and new tiered segments are available
    TestUtils.waitUntilTrue(() => {
      // Succeeds once every produced message is in the log and all but one segment, the active
      // one, are recorded as tiered. Polls every 100 ms for up to 90 s.
      log.logEndOffset == logEndOffset &&
        log.tierPartitionState.numSegments() >= log.numberOfSegments - 1
    }, "Timeout waiting for all messages to be written and tiered", 90000, 100L)
  }

  /**
   * Reassign tier partition 1 to be hosted only on brokers that are not replicas of tier partition 0
   */
  private def reassignTierPartition(admin: org.apache.kafka.clients.admin.Admin): (List[Int], List[Int]) = {
    val tierTopicDesc = admin.describeTopics(Collections.singletonList(tierTopic)).all().get(500, TimeUnit.MILLISECONDS)

    val replicasForTierStatePartition0 = tierTopicDesc.get(tierTopic).partitions().get(0).replicas().asScala.toList.map(n => n.id())
    // Every broker not holding a replica of partition 0, in the order of servers.
    val replicasForTierStatePartition1 = scala.collection.mutable.ListBuffer.empty[Int] ++ (servers.map(s => s.config.brokerId).filterNot(replicasForTierStatePartition0.contains(_)).toList)
    debug(s"replicasForTierStatePartition0 ${replicasForTierStatePartition0} replicasForTierStatePartition1 ${replicasForTierStatePartition1}")

    val tierPartition1 = new TopicPartition(tierTopic, 1)
    // Only partition 1 is reassigned; partition 0 keeps its replicas.
    val reassignments = Map[TopicPartition, Optional[NewPartitionReassignment]](tierPartition1 -> Optional.of(new NewPartitionReassignment(replicasForTierStatePartition1.toList.map(i => Integer.valueOf(i)).asJava))).asJava
    admin.alterPartitionReassignments(reassignments).all().get(500, TimeUnit.MILLISECONDS)

    // Waits until no reassignment is in progress anywhere in the cluster.
    TestUtils.waitUntilTrue(() => {admin.listPartitionReassignments().reassignments().get().isEmpty},
      "Timed out waiting for reassignment to complete", pause = 100L, waitTimeMs = 30000)

    // Then checks that partition 1's replica list matches the requested list exactly, order
    // included.
    TestUtils.waitUntilTrue(() => {
      val desc = admin.describeTopics(Collections.singletonList(tierTopic)).all().get(500, TimeUnit.MILLISECONDS)
      replicasForTierStatePartition1.toList == desc.get(tierTopic).partitions().get(1).replicas().asScala.toList.map(n => n.id())
    },
      "Unexpected assignment", pause = 100L, waitTimeMs = 15000)

    return (replicasForTierStatePartition0, replicasForTierStatePartition1.toList)
  }
}
