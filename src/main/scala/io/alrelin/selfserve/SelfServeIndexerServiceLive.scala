/*
 * Answers which application instance owns a topic on a given cluster. The live service loads every
 * application instance of the default organization and wraps that list in a resolver. The resolver
 * indexes each instance's topic resources into literal names and prefixes, then answers lookups
 * from those indexes.
 */
package io.alrelin.selfserve

import io.alrelin.admin.repository.ApplicationInstanceRepository
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.selfserve.ResourcePatternType.{Literal, Prefixed}
import io.alrelin.core.domain.selfserve.ResourceType.Topic
import io.alrelin.core.domain.selfserve.{ApplicationInstance, Resource}
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.metadata.indexer.core.service.SelfServeIndexerService
import zio.{URLayer, ZLayer}

import scala.collection.immutable.TreeMap

class SelfServeIndexerServiceLive(appInstanceRepository: ApplicationInstanceRepository) extends SelfServeIndexerService {

  def getOwnershipSolver: zio.UIO[SelfServeIndexerService.Solver] =
    // Each call reloads the instances from the repository, so a solver reflects only the instances
    // present when it was built.
    appInstanceRepository
      .list(OrganizationId.defaultOrg, None)
      .map(SelfServeIndexerServiceLive.ApplicationOwnershipResolver.apply)
}

object SelfServeIndexerServiceLive {
  val layer: URLayer[ApplicationInstanceRepository, SelfServeIndexerServiceLive] =
    ZLayer.fromFunction(new SelfServeIndexerServiceLive(_))

  final case class ApplicationOwnershipResolver(instances: List[ApplicationInstance]) extends SelfServeIndexerService.Solver {

    private val topicLiteralResources: Map[String, List[ApplicationInstance]] = instances
      .flatMap(app => app.resources.map(_.toResource()).toSet.collect {
        // The toSet drops duplicate resources, so one instance is listed at most once per name;
        // the lists keep instance order.
        case Resource(Topic, name, Literal, _) => name -> app
      })
      .groupMapReduce(_._1)(t => List(t._2))(_ ++ _)

    /**
     * resolveOwnership looks up each prefix of a topic here, longest first.
     */
    private val topicPrefixedResources: TreeMap[String, List[ApplicationInstance]] = TreeMap.from(
      instances
        .flatMap(app => app.resources.map(_.toResource()).toSet.collect {
          case Resource(Topic, name, Prefixed, _) => name -> app
        })
        .groupMapReduce(_._1)(t => List(t._2))(_ ++ _)
    )

    /**
     * Literal names win. For example, topic "orders.v1" with no literal match tries "orders.v1",
     * then "orders.v", and so on, returning the first instance on the cluster under the longest
     * matching prefix.
     */
    def resolveOwnership(cluster: ClusterSlug, topic: TopicName): Option[(SelfServeIndexerService.ApplicationName, SelfServeIndexerService.ApplicationInstanceName)] = {
      topicLiteralResources
        .get(topic)
        .flatMap(resources => resources.find(_.cluster == cluster))
        .orElse(topic.inits // The topic itself, then each shorter prefix of it
          .flatMap(topicPrefixedResources.getOrElse(_, Nil))
          .find(_.cluster == cluster))
        .map(app => app.application -> app.name )
    }
  }
}
