package io.alrelin.devtools.api.core.model

import io.alrelin.devtools.api.common.types.cluster.{ReplicationFactor, TopicName}

/** A topic as the Kafka admin client describes it. */
final case class Topic(name: TopicName, numberOfPartitions: Int, replicationFactor: ReplicationFactor)
