/*
 * Turns a missing topic into a NotFound console error whose message names both the topic and the
 * cluster.
 */
package io.alrelin.errors.topic

import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}

final case class TopicNotFound(topic: TopicName, cluster: ClusterSlug)
    extends ConsoleError(ConsoleErrorKind.NotFound, "Topic not found", s"Topic $topic not found in cluster $cluster")
