/*
 * Integration tests that drive the self-serve Kafka services through their live layers against a
 * shared test database and the in-process test broker. The companion object builds one runtime
 * from those layers and, through the lazy setUp, stores the cluster "local", a group, the
 * application "shop", the policy "env-required" and the instance "shop-dev" that owns the "shop."
 * prefix with service account "sa-shop". Each test runs its effects with run, which turns any
 * failure into an AssertionError, or captures failures as values with error. Broker-side results
 * are read back with acls and withAdmin, which open their own Admin client instead of going
 * through the services. Database rows and broker state persist between tests, so each test uses
 * its own resource names.
 */
package io.alrelin.selfserve

import cats.data.NonEmptyList
import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.admin.domain.models.UpsertResult.*
import io.alrelin.admin.repository.*
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.audit.service.AuditLogService
import io.alrelin.common.db.Database
import io.alrelin.core.domain.auth.ApiCaller.Token.AdminToken
import io.alrelin.core.domain.catalog.UserDefinedLabelKey
import io.alrelin.core.domain.cluster.{ConfluentLikeSchemaRegistrySecurity, KsqlDB, KsqlDBSecurity, SchemaRegistry}
import io.alrelin.core.domain.clusters.values.*
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.selfserve.*
import io.alrelin.core.domain.selfserve.kafkacluster.KafkaClusterForCli
import io.alrelin.core.domain.selfserve.policy.{ApplicationPolicy, ApplicationPolicyKind, PolicyConstraint}
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.core.service.crypto.EncryptionClient
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.devtools.api.common.types.cluster.*
import io.alrelin.devtools.api.core.adapters.KafkaClientFactory
import io.alrelin.metadata.db.repository.TopicMetadataRepository
import io.alrelin.testkit.{TestDb, TestKafka}
import org.apache.kafka.clients.admin.{Admin, OffsetSpec}
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.acl.{AccessControlEntryFilter, AclBindingFilter, AclOperation, AclPermissionType}
import org.apache.kafka.common.resource.ResourcePatternFilter
import org.apache.kafka.common.serialization.StringSerializer
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import zio.*

import java.time.Instant
import java.util.UUID
import scala.jdk.CollectionConverters.*

/** The Kafka jobs through the program's live layers, on one database and the in-process broker. */
object KafkaServicesTest:
  /**
   * Every service a test asks for must be in this intersection, and ZLayer.make in runtime must be
   * able to build all of it from the layers listed there.
   */
  type Env = KafkaClusterForCliService & KsqlDBForCliService & TopicService & ApplicationInstanceService &
    ApplicationInstancePermissionService & AclService & KafkaClusterService & Database & GroupRepository &
    ApplicationRepository & ApplicationPolicyRepository

  /**
   * Admin caller in the default organization, used for every service call and as the source of
   * org.
   */
  val admin = AdminToken(UUID.randomUUID(), OrganizationId.defaultOrg, "admin", "-", None, None, None, Instant.now)
  val org   = admin.organizationId
  val local = ClusterSlug.unsafe("local")
  def name(s: String) = ResourceName.unsafe(s)

  /**
   * The registry password "registry-secret" and, in the first test, the JAAS value "jaas-secret"
   * are the strings later searched for in the stored cluster rows.
   */
  def cluster(slug: String, bootstrap: String, props: Map[String, String]) =
    KafkaClusterForCli(name(slug), Map.empty, ClusterName.wrap(slug), BootstrapServers.wrap(bootstrap), props, None, None,
      Some(SchemaRegistry.ConfluentLike("http://registry", ConfluentLikeSchemaRegistrySecurity.BasicAuth("u", "registry-secret"), None, false)),
      None, None)

  /**
   * Prefixed ownership with both optional fields left empty. The ACL tests expect these entries to
   * turn into PREFIXED broker ACLs.
   */
  def owned(t: ResourceType, prefix: String) = ResourceWithOwnership(t, prefix, ResourcePatternType.Prefixed, None, None)

  /**
   * Builds an instance of application "shop" on cluster local that is bound to the policy
   * "env-required". It owns both topics and consumer groups under the prefix and runs as service
   * account sa, which becomes the ACL principal User:sa.
   */
  def instance(n: String, prefix: String, sa: String) =
    ApplicationInstance(name(n), name("shop"), local, Set(name("env-required")), Set(owned(ResourceType.Topic, prefix), owned(ResourceType.ConsumerGroup, prefix)), Some(sa))

  /**
   * Built once, when first used, and shared by every test, so all tests see the same layers and
   * the same database.
   */
  lazy val runtime: Runtime[Env] = Unsafe.unsafe { implicit u =>
    Runtime.unsafe.fromLayer(
      ZLayer.make[Env](TestDb.layer, EncryptionClient.live, KafkaClusterRepository.live, CertificateRepository.live,
        KafkaClusterService.live, KafkaClientFactory.live, KafkaClientProvider.live, AclService.live, GroupRepository.live,
        PlatformPermissionService.live, AuditLogEventRepository.live, AuditLogService.live, TopicMetadataRepository.live,
        ApplicationRepository.live, ApplicationPolicyRepository.live, ApplicationInstanceRepository.live,
        ApplicationInstancePermissionRepository.live, TopicService.live, KafkaClusterForCliServiceLive.layer,
        KsqlDBForCliService.live, ApplicationInstanceService.live, ApplicationInstancePermissionService.live)
    )
  }

  /** The cluster "local" on the broker, and an application whose instance owns the prefix "shop." under a policy. */
  lazy val setUp: Unit = run(
    for
      _     <- ZIO.serviceWithZIO[KafkaClusterService](_.selfServeUpsert(admin, cluster("local", TestKafka.bootstrapServers, Map.empty), false))
      group <- ZIO.serviceWithZIO[GroupRepository](_.create("shop-team", org, Nil))
      _     <- ZIO.serviceWithZIO[ApplicationRepository](_.upsert(org, ApplicationRequest(name("shop"), "Shop", None, group.id, "")))
      _     <- ZIO.serviceWithZIO[ApplicationPolicyRepository](_.upsert(org, ApplicationPolicy(name("env-required"),
                 ApplicationPolicyKind.TopicKind, List(PolicyConstraint.OneOf("metadata.labels.env", true, NonEmptyList.of("dev", "prod")))))
               )
      _     <- ZIO.serviceWithZIO[ApplicationInstanceService](_.upsert(admin, instance("shop-dev", "shop.", "sa-shop")))
    yield ()
  )

  /**
   * A failed effect becomes an AssertionError carrying the error's toString, so a typed service
   * error fails the test instead of being lost. The runtime's prebuilt environment is supplied,
   * and the effect is then handed to TestDb.run.
   */
  def run[A](effect: ZIO[Env, Any, A]): A =
    TestDb.run(effect.mapError(e => AssertionError(e.toString)).provideEnvironment(runtime.environment))

  /** The error of the effect, or its success as a string. */
  def error(effect: ZIO[Env, Any, Any]): URIO[Env, Any] = effect.either.map(_.fold(identity, a => s"succeeded: $a"))

  /**
   * Matches every resource pattern for the principal User:principal with any host (null), any
   * operation and any permission type. Each binding is rendered as "TYPE name PATTERN OPERATION",
   * for example "TOPIC shop. PREFIXED READ", and collected into a set so broker order does not
   * matter.
   */
  def acls(principal: String): Set[String] =
    val filter = AclBindingFilter(ResourcePatternFilter.ANY, AccessControlEntryFilter(s"User:$principal", null, AclOperation.ANY, AclPermissionType.ANY))
    withAdmin(_.describeAcls(filter).values.get.asScala.map(b => s"${b.pattern.resourceType} ${b.pattern.name} ${b.pattern.patternType} ${b.entry.operation}").toSet)

  /**
   * Opens a new Admin client for each call and closes it in finally, even when f throws.
   */
  def withAdmin[A](f: Admin => A): A =
    val a = Admin.create(Map[String, AnyRef]("bootstrap.servers" -> TestKafka.bootstrapServers).asJava)
    try f(a) finally a.close()

class KafkaServicesTest:
  import KafkaServicesTest.*
  // JUnit creates a new instance for each test, but setUp is a lazy val, so the seeding runs only
  // for the first instance and later instances reuse its result.
  setUp

  @Test def kafkaClusterApiKeepsSecretsEncrypted(): Unit =
    // The bootstrap address is only stored, never contacted. The JAAS property carries the second
    // secret that the stored-data check looks for.
    val prod = cluster("prod", "broker:9092", Map("sasl.jaas.config" -> "jaas-secret"))
    val (results, found, listed, stored, deleted) = run(
      for
        s       <- ZIO.service[KafkaClusterForCliService]
        results <- ZIO.foreach(List(s.dryUpsert(admin, prod), s.upsert(admin, prod), s.upsert(admin, prod), s.upsert(admin, prod.copy(color = Some(Color.wrap("red"))))))(identity)
        found   <- s.findByName(admin, name("prod"))
        listed  <- s.list(admin)
        stored  <- ZIO.serviceWithZIO[Database](_.transaction(Database.query(_, "SELECT data::text FROM kafka_clusters")(_.getString(1))))
        deleted <- s.delete(admin, name("prod")).zip(s.delete(admin, name("prod")))
      yield (results, found, listed, stored, deleted)
    )
    // The dry run reports Created without storing, so the first real upsert is also Created.
    // Repeating the same value gives NotChanged, and changing only the color gives Updated.
    assertEquals(List(Created, Created, NotChanged, Updated), results)
    // findByName returns the cluster equal to the input, including the secret values, so what
    // comes back matches what went in.
    assertEquals(Some(prod.copy(color = Some(Color.wrap("red")))), found)
    // The listing also contains "local" from setUp, with names in this order.
    assertEquals(List("local", "prod"), listed.map(_.name))
    // The raw JSON text of every stored cluster row must contain neither secret.
    assertFalse(stored.exists(d => d.contains("jaas-secret") || d.contains("registry-secret")))
    // The first delete reports true; the second finds nothing and reports false.
    assertEquals((true, false), deleted)

  @Test def ksqlDBEntriesStoredInTheClusterRecord(): Unit =
    val slug  = NonEmptyString.unsafeFrom("ksql")
    val ksql  = KsqlDB(slug, "http://ksql:8088", KsqlDBSecurity.BasicAuth("u", "ksql-secret"), false)
    val moved = ksql.copy(url = "http://ksql2:8088")
    val (results, listed, missing, deleted) = run(
      for
        s       <- ZIO.service[KsqlDBForCliService]
        results <- ZIO.foreach(List(s.dryUpsert(admin, local, ksql), s.upsert(admin, local, ksql), s.upsert(admin, local, ksql), s.upsert(admin, local, moved), s.dryUpsert(admin, local, moved)))(identity)
        listed  <- s.list(admin, local)
        missing <- error(s.findByName(admin, ClusterSlug.unsafe("none"), slug))
        deleted <- s.delete(admin, local, slug).zip(s.findByName(admin, local, slug))
      yield (results, listed, missing, deleted)
    )
    // The final dry run of the moved entry is NotChanged because the real upsert before it already
    // stored that URL.
    assertEquals(List(Created, Created, NotChanged, Updated, NotChanged), results)
    // withoutId is applied to the listed entries before they are compared with moved, which was
    // built here.
    assertEquals(List(moved), listed.map(_.withoutId))
    // An unknown cluster slug fails with ClusterNotFound, which error returns as a value.
    assertEquals(KsqlDBForCliService.Error.ClusterNotFound(ClusterSlug.unsafe("none")), missing)
    // Delete reports true, and findByName afterwards gives None.
    assertEquals((true, None), deleted)

  @Test def topicLifecycleWithAuditEvents(): Unit =
    // The env label "dev" satisfies the OneOf constraint of the "env-required" policy (dev or
    // prod). The name falls under the "shop." prefix owned by shop-dev.
    val env   = Map[io.alrelin.core.domain.catalog.LabelKey, String](UserDefinedLabelKey("env") -> "dev")
    val topic = Topic(TopicName.unsafe("shop.orders"), local, env, PartitionsCount.unsafe(2), ReplicationFactor.unsafe(1),
      Map(TopicConfigKey.unsafe("retention.ms") -> TopicConfigValue.unsafe("60000")))
    // Only ever dry-upserted, so it is never created, and the audit query at the end expects no
    // kafka_audit_events rows for it.
    val preview = topic.copy(name = TopicName.unsafe("shop.preview"))
    // Same name, but the configs are replaced by max.message.bytes alone, so retention.ms goes
    // away.
    val other = topic.copy(configs = Map(TopicConfigKey.unsafe("max.message.bytes") -> TopicConfigValue.unsafe("2000000")))
    val (results, afterDry, afterUpsert, grown, listed, deleted) = run(
      for
        ts       <- ZIO.service[TopicService]
        _        <- ts.create(topic, local, admin)
        results  <- ZIO.foreach(List(ts.upsert(topic, local, admin), ts.dryUpsert(other, local, admin), ts.dryUpsert(preview, local, admin)))(identity)
        afterDry <- ts.findByName(topic.name, local, admin)
        r        <- ts.upsert(other, local, admin)
        after    <- ts.findByName(topic.name, local, admin)
        _        <- ts.increasePartitionCount(topic.name, PartitionsCount.unsafe(3), local, admin)
        _        <- ZIO.attemptBlocking {
                      // Writes one record to partition 0, which moves that partition's offsets so
                      // that emptyTopic has something to clear.
                      val p = KafkaProducer(Map[String, AnyRef]("bootstrap.servers" -> TestKafka.bootstrapServers).asJava, StringSerializer(), StringSerializer())
                      try p.send(ProducerRecord("shop.orders", 0, "k", "v")).get finally p.close()
                    }
        _        <- ts.emptyTopic(topic.name, local, admin)
        start    <- ZIO.attemptBlocking(withAdmin(_.listOffsets(Map(TopicPartition("shop.orders", 0) -> OffsetSpec.earliest()).asJava).all.get))
        grown    <- ts.findByName(topic.name, local, admin)
        listed   <- ts.list(local, admin)
        deleted  <- ts.delete(topic.name, local, admin).zip(ts.delete(topic.name, local, admin))
      yield (results :+ r, afterDry, after, grown.map(_.partitions) -> start.values.asScala.map(_.offset).toList, listed, deleted)
    )
    // Upserting the unchanged topic is NotChanged. Dry-running other gives Updated and dry-running
    // the absent preview gives Created. The real upsert of other, appended last, is Updated.
    assertEquals(List(NotChanged, Updated, Created, Updated), results)
    // The dry run left the stored topic as it was.
    assertEquals(Some(topic), afterDry)
    assertEquals(Some(other), afterUpsert)
    // Three partitions after the increase. Partition 0's earliest offset is 1 after emptyTopic, so
    // the one produced record is no longer readable.
    assertEquals(Some(3) -> List(1L), grown)
    assertTrue(listed.exists(_.name == topic.name))
    assertEquals((true, false), deleted)
    // Polls every 100 ms until a "Deleted" action shows up, giving up after 10 seconds with Nil.
    // The test does not assume the audit rows are present the moment delete returns.
    val actions = run(
      (ZIO.sleep(100.millis) *> ZIO.serviceWithZIO[Database](_.transaction(
        Database.query(_, "SELECT action FROM kafka_audit_events WHERE resource_name = ?", "shop.orders")(_.getString(1))
      ))).repeatUntil(_.contains("Deleted")).timeout(10.seconds).someOrElse(Nil)
    )
    // Compared as a set, so repeated actions such as several Updated rows still pass.
    assertEquals(Set("Created", "Updated", "Deleted"), actions.toSet)
    def rows(sql: String, topic: String) = run(ZIO.serviceWithZIO[Database](_.transaction(Database.query(_, sql, topic)(_.getString(1)))))
    assertEquals(Nil, rows("SELECT action FROM kafka_audit_events WHERE resource_name = ?", "shop.preview"))
    // Exactly two "Delete" rows named shop.orders are expected, both on cluster local, while the
    // two delete calls above returned true and false.
    assertEquals(List("local", "local"), rows("SELECT cluster FROM audit_log_events WHERE action = 'Delete' AND name = ?", "shop.orders"))

  @Test def topicRulesCollisionPartitionsReplicationPolicy(): Unit =
    // The defaults give a valid topic: 1 partition, replication 1, env "dev" and the known config
    // retention.ms. Each case below changes exactly one of them.
    def topic(n: String, partitions: Int = 1, rf: Int = 1, env: String = "dev", config: String = "retention.ms") =
      Topic(TopicName.unsafe(n), local, Map(UserDefinedLabelKey("env") -> env), PartitionsCount.unsafe(partitions), ReplicationFactor.unsafe(rf),
        Map(TopicConfigKey.unsafe(config) -> TopicConfigValue.unsafe("60000")))
    val errors = run(
      for
        ts     <- ZIO.service[TopicService]
        _      <- ts.create(topic("shop.items"), local, admin)
        errors <- ZIO.foreach(List(topic("shop_items"), topic("shop.items", partitions = 2), topic("shop.items", rf = 2), topic("shop.items", env = "qa"), topic("shop.new", env = "qa"), topic("shop.new", config = "retention.typo")))(t => error(ts.upsert(t, local, admin)))
        exists <- error(ts.create(topic("shop.items"), local, admin))
      yield errors :+ exists
    )
    // The cases, in order: "shop_items" collides with the existing "shop.items" because Kafka
    // treats '.' and '_' as colliding. The next two change partitions to 2 and replication to 2 on
    // the existing topic. env "qa" breaks the policy on both an existing and a new topic, and
    // "retention.typo" is an unknown config key.
    val expected = List("collision", "Number of partitions", "Replication factor", "constraints", "constraints", "not a valid topic level configuration")
    // init leaves out the final create error. Any entry that is not a ValidationError fails with
    // its toString.
    errors.init.zip(expected).foreach {
      case (e: TopicService.ValidationError, text) => assertTrue(e.getMessage.contains(text), e.getMessage)
      case (e, _)                                  => fail(e.toString)
    }
    // Creating a topic that already exists fails with TopicAlreadyExists rather than a validation
    // error.
    assertTrue(errors.last.isInstanceOf[TopicService.TopicAlreadyExists])

  @Test def aclsOfInstancesWithAServiceAccountAndOfTheirPermissions(): Unit =
    // Grants read on the literal topic shop.orders, owned by shop-dev, to the instance
    // "shop-billing". Its ACLs go to that instance's service account, sa-billing.
    val grant = ApplicationInstancePermission(name("orders-read"), name("shop"), name("shop-dev"),
      Resource(ResourceType.Topic, "shop.orders", ResourcePatternType.Literal, None), ResourcePermission.Read, name("shop-billing"))
    val (afterGrant, afterRevoke) = run(
      for
        _           <- ZIO.serviceWithZIO[ApplicationInstanceService](_.upsert(admin, instance("shop-billing", "billing.", "sa-billing")))
        ps          <- ZIO.service[ApplicationInstancePermissionService]
        _           <- ps.upsert(admin, grant)
        afterGrant  <- ZIO.succeed(acls("sa-billing"))
        _           <- ps.delete(admin, grant.name)
      yield (afterGrant, acls("sa-billing"))
    )
    // Owning the "billing." prefix yields topic READ, WRITE and DESCRIBE_CONFIGS plus group READ,
    // all PREFIXED.
    val billing = Set("TOPIC billing. PREFIXED READ", "TOPIC billing. PREFIXED WRITE", "TOPIC billing. PREFIXED DESCRIBE_CONFIGS", "GROUP billing. PREFIXED READ")
    // sa-shop, from the setUp instance, gets the same four ACLs on "shop.".
    assertEquals(Set("TOPIC shop. PREFIXED READ", "TOPIC shop. PREFIXED WRITE", "TOPIC shop. PREFIXED DESCRIBE_CONFIGS", "GROUP shop. PREFIXED READ"), acls("sa-shop"))
    // A Read grant adds only READ and DESCRIBE_CONFIGS on the literal topic, and no group ACL.
    assertEquals(billing ++ Set("TOPIC shop.orders LITERAL READ", "TOPIC shop.orders LITERAL DESCRIBE_CONFIGS"), afterGrant)
    // Deleting the permission removes exactly the two ACLs it added.
    assertEquals(billing, afterRevoke)

  @Test def aclSetsPerResourceTypeAndAccessLevel(): Unit =
    def res(t: ResourceType, n: String) = Resource(t, n, ResourcePatternType.Literal, None)
    // One literal resource of each type. According to the assertions below, the Subject resource
    // never produces a broker ACL.
    val all = Set(res(ResourceType.Topic, "t"), res(ResourceType.ConsumerGroup, "g"), res(ResourceType.Subject, "s"))
    val (read, write, afterReadRemoved) = run(
      for
        s     <- ZIO.service[AclService]
        id    <- ZIO.serviceWithZIO[KafkaClusterService](_.get(local, org)).map(_.id)
        _     <- s.addAcls(org, id, all, "p", ResourcePermission.Read)
        read  <- ZIO.succeed(acls("p"))
        _     <- s.removeAcls(org, id, all, "p", ResourcePermission.Read) *> s.addAcls(org, id, all, "p", ResourcePermission.Write)
        write <- ZIO.succeed(acls("p"))
        _     <- s.removeAcls(org, id, all, "p", ResourcePermission.Read)
      yield (read, write, acls("p"))
    )
    // Read gives topic READ with DESCRIBE_CONFIGS and group READ.
    assertEquals(Set("TOPIC t LITERAL READ", "TOPIC t LITERAL DESCRIBE_CONFIGS", "GROUP g LITERAL READ"), read)
    // Write after the Read set was removed gives READ, WRITE and DESCRIBE_CONFIGS on the topic,
    // plus group READ.
    assertEquals(Set("TOPIC t LITERAL READ", "TOPIC t LITERAL WRITE", "TOPIC t LITERAL DESCRIBE_CONFIGS", "GROUP g LITERAL READ"), write)
    // Removing the Read set from Write bindings deletes the bindings the two sets share, so only
    // topic WRITE is left.
    assertEquals(Set("TOPIC t LITERAL WRITE"), afterReadRemoved)
