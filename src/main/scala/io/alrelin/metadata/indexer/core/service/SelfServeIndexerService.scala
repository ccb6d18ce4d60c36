package io.alrelin.metadata.indexer.core.service

import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.devtools.api.common.types.cluster.TopicName
import zio.UIO

/** Tells the metadata indexer which application instance owns each topic. */
trait SelfServeIndexerService:
  def getOwnershipSolver: UIO[SelfServeIndexerService.Solver]

object SelfServeIndexerService:
  type ApplicationName         = String
  type ApplicationInstanceName = String

  /** A snapshot of the ownership rules. */
  trait Solver:
    /** The application and the application instance that own the topic on this cluster, if any. */
    def resolveOwnership(cluster: ClusterSlug, topic: TopicName): Option[(ApplicationName, ApplicationInstanceName)]
