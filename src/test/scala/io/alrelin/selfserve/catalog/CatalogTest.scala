/*
 * Checks the topic catalog in two ways. Two tests query the HTTP listing, labels and stats
 * endpoints of the started program after the lazy indexed has seeded cluster "cat", two instances,
 * a read permission, three topics, a label colour, one record and one registry subject. A third
 * test builds its own layers on TestDb and checks how CatalogIndexer assigns owning instances per
 * cluster and drops deleted topics. names pulls every "name" value out of a listing response in
 * order.
 */
package io.alrelin.selfserve.catalog

import io.alrelin.admin.repository.*
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.common.db.Database
import io.alrelin.core.domain.auth.ApiCaller.Token.AdminToken
import io.alrelin.core.domain.catalog.{AlrelinLabel, UserDefinedLabelKey}
import io.alrelin.core.domain.cluster.*
import io.alrelin.core.domain.clusters.values.*
import io.alrelin.core.domain.organization.OrganizationId.defaultOrg
import io.alrelin.core.domain.selfserve.*
import io.alrelin.core.domain.selfserve.ResourcePatternType.{Literal, Prefixed}
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.core.service.crypto.EncryptionClient
import io.alrelin.devtools.api.common.types.cluster.*
import io.alrelin.devtools.api.core.adapters.KafkaClientFactory
import io.alrelin.metadata.db.repository.*
import io.alrelin.metadata.indexer.core.service.CatalogIndexer
import io.alrelin.schemaregistry.SchemaRegistryStandIn
import io.alrelin.selfserve.*
import io.alrelin.selfserve.catalog.CatalogService.LabelInfo
import io.alrelin.MainTest
import io.alrelin.testkit.*
import io.alrelin.testkit.TestServer.http
import io.circe.parser.decode
import org.apache.kafka.clients.admin.{Admin, NewTopic}
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.kafka.common.serialization.StringSerializer
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import zio.*

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.time.Instant
import java.util.UUID
import scala.jdk.CollectionConverters.*

/** The topic catalog over HTTP on the started program; the indexer's rules on a database of their own. */
class CatalogTest:
  import CatalogTest.*

  /**
   * Forcing indexed first makes the seeding run once, whichever catalog test runs first.
   */
  @Test def catalogListingLabelsAndStats(): Unit =
    indexed
    // sort=desc returns names in reverse order. Ascending would be cat-other, cat-shop.audit,
    // cat-shop.orders.
    assertEquals(List(Orders, "cat-shop.audit", "cat-other"), names("cluster=cat&name=cat-&sort=desc"))
    // With one item per page, page 2 of the ascending order is cat-shop.audit, so pages count from
    // 1.
    assertEquals(List("cat-shop.audit"), names("cluster=cat&name=cat-&page=2&itemsPerPage=1"))
    val orders = http("GET", s"$Listing?name=$Orders")._2
    assertTrue(orders.contains(""""partitions":2,"replicationFactor":1,"configs":{"retention.ms":"86400000"}"""), orders)
    val labels = decode[List[LabelInfo]](http("GET", "/catalog/labels")._2).toTry.get
    // The colour comes from the row inserted into label_colors. The values are collected from the
    // prod and dev topics.
    assertTrue(labels.contains(LabelInfo("env", Some("#f00"), Set("prod", "dev"))), labels.toString)
    val stats = http("GET", s"/catalog/clusters/cat/topics/$Orders/stats")._2
    // Expects 0 producers, 1 consumer and a non-zero size after the one record produced in
    // indexed.
    assertTrue(stats.contains(""""producers":0,"consumers":1,"topicSize":""") && !stats.contains(""""topicSize":0"""), stats)
    // The retention time comes from the topic's retention.ms config. The schema format comes from
    // the subject registered for Orders-value.
    assertTrue(stats.contains(""""retentionTime":86400000,"schemaFormat":"AVRO""""), stats)
    assertEquals(404, http("GET", "/catalog/clusters/cat/topics/nothing/stats")._1)

  @Test def filtersOnTextNameClusterAndLabels(): Unit =
    indexed
    // app is a query prefix; the cases append "=cat-app" or "=other" to match on the application
    // label.
    val (shop, app) = (List("cat-shop.audit", Orders), "attr.env=prod&attr.alrelin.io/application")
    val queries = List("fulltext=OTHER", "fulltext=env", "fulltext=Prod", "fulltext=cat-app", "name=shop", "attr.env=prod&attr.env=dev",
      s"$app=cat-app", s"$app=other")
    // The expected results show that fulltext ignores case ("OTHER", "Prod") and also matches
    // label names ("env"). Repeating attr.env matches either value. Filtering on "cat-" discards
    // topics that other tests put on the shared program.
    assertEquals(List(List("cat-other"), shop, List(Orders), shop, shop, shop, List(Orders), Nil),
      queries.map(q => names(s"cluster=cat&$q").filter(_.startsWith("cat-"))))
    // An unknown cluster gives an empty listing instead of an error.
    assertEquals(Nil, names("cluster=nowhere&name=cat-"))

  /** Clusters bad (unreachable), c1 and c2; i1 owns the prefix "own." on c1, i2 own.x on c1, i3 own.x on c2;
    * i4 the prefix "own.a" on c1, i5 the prefix "own.y" on c2. */
  @Test def indexerOwnershipPerClusterFailuresAndRemovals(): Unit = TestDb.run(
    (for
      clusters <- ZIO.succeed(List(cluster("bad", "bad"), cluster("c1"), cluster("c2")))
      _        <- ZIO.foreach(clusters)(c => ZIO.serviceWithZIO[KafkaClusterRepository](_.upsertCluster(c)))
      _        <- ZIO.foreach(List(("i1", 1, Prefixed, "own."), ("i2", 1, Literal, "own.x"), ("i3", 2, Literal, "own.x"), ("i4", 1, Prefixed, "own.a"), ("i5", 2, Prefixed, "own.y"))) { (i, c, p, t) =>
                    // One owned topic entry per instance, literal or prefixed.
                    val owned = Set(ResourceWithOwnership(ResourceType.Topic, t, p, None, None))
                    // clusters(c) picks c1 or c2 by index, since index 0 is the unreachable "bad".
                    // The expected rows show a literal owner (i2) winning over the "own." prefix
                    // (i1) for own.x on c1, and i1 owning own.y on c1. i3 and i5 own own.x and
                    // own.y on c2, and i4's "own.a" matches nothing. The unreachable cluster adds
                    // no rows and does not stop the others.
                    ZIO.serviceWithZIO[ApplicationInstanceRepository](_.upsert(defaultOrg,
                      ApplicationInstance(ResourceName(i), ResourceName(i), ClusterSlug(s"c$c"), Set(), owned, None).toRequest(clusters(c).id)))
                  }
      _        <- ZIO.succeed(admin(_.createTopics(List("own.x", "own.y").map(NewTopic(_, 1, 1.toShort)).asJava).all.get))
      index     = ZIO.serviceWithZIO[CatalogIndexer](_.indexAll) *> ZIO.serviceWithZIO[MetadataRepository](
                    _.getCatalogTopics(defaultOrg, None, None, Some(ResourceName("own.")), None)
                  ).map(_.map(t => s"${t.cluster} ${t.topic} ${t.labels.get(AlrelinLabel.ApplicationInstance.label).mkString}"))
      all      <- index
      left     <- ZIO.succeed(admin(_.deleteTopics(List("own.y").asJava).all.get)) *> index.repeatUntil(_.size == 2).timeout(30.seconds)
    yield
      assertEquals(List("c1 own.x i2", "c2 own.x i3", "c1 own.y i1", "c2 own.y i5"), all)
      assertEquals(Some(List("c1 own.x i2", "c2 own.x i3")), left)
    ).provide(
      TestDb.layer, EncryptionClient.live, KafkaClusterRepository.live, CertificateRepository.live, KafkaClusterService.live,
      KafkaClientFactory.live, KafkaClientProvider.live, TopicMetadataRepository.live, ApplicationInstanceRepository.live,
      SelfServeIndexerServiceLive.layer, MetadataRepository.live, CatalogIndexer.live
    )
  )

object CatalogTest:
  /**
   * Public listing endpoint that names and the filter tests query.
   */
  val Listing          = "/public/self-serve/v1/catalog"
  val Orders           = "cat-shop.orders"
  val caller            = AdminToken(UUID.randomUUID(), defaultOrg, "admin", "-", None, None, None, Instant.EPOCH)
  private val registry  = s"http://127.0.0.1:${SchemaRegistryStandIn.start(0).getAddress.getPort}"

  /**
   * The regex captures each "name":"…" value in the response body, in the order it appears.
   */
  def names(query: String): List[String] =
    """"name":"([^"]+)"""".r.findAllMatchIn(http("GET", s"$Listing?$query")._2).map(_.group(1)).toList

  /**
   * The slug is also used as the display name, and each call gets a fresh random cluster id. The
   * bootstrap address defaults to the test broker, and the registry to none.
   */
  def cluster(slug: String, bootstrap: String = TestKafka.bootstrapServers, registry: Option[SchemaRegistryWithId] = None) =
    EncryptedKafkaCluster(ClusterId(UUID.randomUUID()), defaultOrg, ClusterSlug(slug), ClusterName(slug), BootstrapServers(bootstrap),
      Map.empty, None, None, Map.empty, registry, Nil, Nil, None, None)

  /**
   * Fresh Admin client per call, closed in finally.
   */
  def admin[A](f: Admin => A): A =
    val a = Admin.create(Map[String, AnyRef]("bootstrap.servers" -> TestKafka.bootstrapServers).asJava)
    try f(a) finally a.close()

  /** On the started program: cluster cat with a registry; instance cat-shop owns "cat-shop.", cat-bill reads Orders. */
  lazy val indexed: Unit =
    val sr  = SchemaRegistry.ConfluentLike(registry, ConfluentLikeSchemaRegistrySecurity.NoSecurity, None, false)
    val cat = cluster("cat", registry = Some(SchemaRegistryWithId(UUID.randomUUID(), sr)))
    // The env label is added only when env is given, so cat-other is created without one.
    def topic(name: String, partitions: Int, env: Option[String], configs: Map[TopicConfigKey, TopicConfigValue] = Map.empty) =
      ZIO.serviceWithZIO[TopicService](_.create(Topic(TopicName(name), cat.clusterSlug, env.map(UserDefinedLabelKey("env") -> _).toMap,
        PartitionsCount(partitions), ReplicationFactor(1), configs), cat.clusterSlug, caller))
    // Stores the cluster directly in the repository of the started program.
    TestServer.run(ZIO.serviceWithZIO[KafkaClusterRepository](_.upsertCluster(cat)))
    for (a, i) <- List("cat-app" -> "cat-shop", "cat-bill" -> "cat-bill") do { MainTest.app(a); MainTest.instance(i, a, "cat") }
    TestServer.run(
      for
        _ <- ZIO.serviceWithZIO[ApplicationInstancePermissionService](_.upsert(caller, ApplicationInstancePermission(ResourceName("cat-reads"),
               ResourceName("cat-app"), ResourceName("cat-shop"), Resource(ResourceType.Topic, Orders, Literal, None),
               ResourcePermission.Read, ResourceName("cat-bill"))))
        _ <- topic(Orders, 2, Some("prod"), Map(TopicConfigKey("retention.ms") -> TopicConfigValue("86400000")))
        _ <- topic("cat-shop.audit", 1, Some("dev")) *> topic("cat-other", 1, None)
        _ <- ZIO.serviceWithZIO[Database](_.transaction(Database.update(_, "INSERT INTO label_colors VALUES ('env', '#f00')")))
      yield ()
    )
    // One record on Orders, which gives the stats test its non-zero topic size.
    val producer = KafkaProducer(Map[String, AnyRef]("bootstrap.servers" -> TestKafka.bootstrapServers).asJava, StringSerializer(), StringSerializer())
    try producer.send(ProducerRecord(Orders, "order")).get finally producer.close()
    HttpClient.newHttpClient.send(HttpRequest.newBuilder(URI.create(s"$registry/subjects/$Orders-value/versions"))
      .POST(HttpRequest.BodyPublishers.ofString("""{"schema":"\"string\""}""")).build, HttpResponse.BodyHandlers.ofString)
    // Indexes cat once, after all topics, labels, records and the subject exist, so that the
    // catalog reflects them.
    TestServer.run(ZIO.serviceWithZIO[CatalogIndexer](_.index(cat)))
