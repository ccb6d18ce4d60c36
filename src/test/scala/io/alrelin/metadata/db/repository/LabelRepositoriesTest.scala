/*
 * Runs one label scenario against the topic, schema and Kafka Connect metadata repositories. Each
 * test supplies only how to upsert and read labels of one fixed resource in scope 0 or scope 1.
 * check then runs the same call sequence and expects the same results for all three.
 */
package io.alrelin.metadata.db.repository

import cats.data.NonEmptyList
import io.alrelin.common.db.Database
import io.alrelin.core.domain.catalog.{AlrelinLabel, LabelKey, UserDefinedLabelKey}
import io.alrelin.core.domain.cluster.KafkaConnectValues.{KafkaConnectId, KafkaConnectSlug}
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.common.types.kafkaconnect.ConnectorName
import io.alrelin.devtools.api.common.types.schemaregistry.SubjectName
import io.alrelin.testkit.TestDb
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import zio.*

import java.util.UUID

class LabelRepositoriesTest:
  import LabelRepositoriesTest.*

  @Test def topicLabelsPerCluster(): Unit =
    // For topics the two scopes are two fresh cluster ids.
    val ids = Vector.fill(2)(ClusterId(UUID.randomUUID()))
    check(TopicMetadataRepository.live)(
      (r, s, l) => r.upsertLabels(org, ids(s), "c", TopicName.unsafe("t"), l),
      (r, s) => r.getLabels(org, ids(s), NonEmptyList.of(TopicName.unsafe("t"), TopicName.unsafe("u"))).map(_.get(TopicName.unsafe("t")))
    )

  @Test def subjectLabelsPerCluster(): Unit =
    check(SchemaMetadataRepository.live)(
      (r, s, l) => r.upsertLabels(org, ClusterId(UUID.randomUUID()), s"c$s", SubjectName.unsafe("s"), l),
      (r, s) => r.getLabelsBySubject(org, s"c$s", SubjectName.unsafe("s"))
    )

  @Test def connectorLabelsPerConnectCluster(): Unit =
    val ids  = Vector.fill(2)(KafkaConnectId.wrap(UUID.randomUUID()))
    val slug = KafkaConnectSlug.from("k").toOption.get
    val name = ConnectorName.unsafe("n")
    check(ConnectMetadataRepository.live)(
      (r, s, l) => r.upsertLabels(org, ClusterId(UUID.randomUUID()), "c", ids(s), slug, name, l),
      (r, s) => r.getLabelsByConnector(org, "c", ids(s), slug, name)
    )

object LabelRepositoriesTest:
  type Labels = Map[LabelKey, String]
  val org             = OrganizationId(1)
  /**
   * One database, built on first use and shared by the three tests.
   */
  lazy val db         = TestDb.run(ZIO.scoped(TestDb.layer.build).map(_.get[Database]))
  val l1: Labels      = Map(UserDefinedLabelKey("env") -> "prod")
  val l2: Labels      = Map(UserDefinedLabelKey("env") -> "dev", AlrelinLabel.AutoRestartEnabled.label -> "true")

  /** The rules on one resource seen in scope 0 and scope 1 (another cluster or Kafka Connect). */
  def check[R: Tag](layer: URLayer[Database, R])(upsert: (R, Int, Labels) => UIO[Boolean], get: (R, Int) => UIO[Option[Labels]]): Unit =
    // Trace: the first upsert of l1 is a change (true) and a repeat is not (false). Scope 1 is
    // unseen (None), so l2 there is a change (true), and replacing l1 with l2 in scope 0 is too
    // (true). Clearing scope 0 with an empty map is a change (true) and then reads as None, while
    // scope 1 keeps l2. Clearing again reports false.
    val (changes, reads) = TestDb.run(
      (for
        r  <- ZIO.service[R]
        c1 <- upsert(r, 0, l1)
        c2 <- upsert(r, 0, l1)
        g1 <- get(r, 1)
        c3 <- upsert(r, 1, l2)
        c4 <- upsert(r, 0, l2)
        g2 <- get(r, 0)
        c5 <- upsert(r, 0, Map.empty)
        g3 <- get(r, 0)
        g4 <- get(r, 1)
        c6 <- upsert(r, 0, Map.empty)
      yield (List(c1, c2, c3, c4, c5, c6), List(g1, g2, g3, g4))).provide(ZLayer.succeed(db) >>> layer)
    )
    assertEquals(List(true, false, true, true, true, false), changes)
    assertEquals(List(None, Some(l2), None, Some(l2)), reads)
