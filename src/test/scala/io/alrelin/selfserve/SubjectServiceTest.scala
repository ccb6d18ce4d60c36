package io.alrelin.selfserve

import io.alrelin.admin.domain.models.UpsertResult.*
import io.alrelin.admin.repository.*
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.catalog.{LabelKey, UserDefinedLabelKey}
import io.alrelin.core.domain.cluster.ConfluentLikeSchemaRegistrySecurity.NoSecurity
import io.alrelin.core.domain.cluster.SchemaRegistry.ConfluentLike
import io.alrelin.core.domain.clusters.values.{BootstrapServers, ClusterName, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.selfserve.{SchemaCompatibility, SchemaFormat, Subject}
import io.alrelin.core.domain.selfserve.SchemaCompatibility.*
import io.alrelin.core.domain.selfserve.kafkacluster.KafkaClusterForCli
import io.alrelin.core.domain.values.{Email, ResourceName}
import io.alrelin.core.service.crypto.EncryptionClient
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.devtools.api.common.types.schemaregistry.SubjectName
import io.alrelin.devtools.api.core.adapters.KafkaClientFactory
import io.alrelin.metadata.db.repository.SchemaMetadataRepository
import io.alrelin.schemaregistry.SchemaRegistryStandIn
import io.alrelin.testkit.TestDb
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import zio.*

import java.time.Instant
import java.util.UUID

class SubjectServiceTest:
  import SubjectServiceTest.*

  /**
   * Produces an Avro record schema with one string field per name. For example, record("Payment",
   * "id") gives {"type":"record","name":"Payment","fields":[{"name":"id","type":"string"}]}.
   */
  private def record(name: String, fields: String*) =
    s"""{"type":"record","name":"$name","fields":[${fields.map(f => s"""{"name":"$f","type":"string"}""").mkString(",")}]}"""

  private def subject(name: String, schema: String, compatibility: Option[SchemaCompatibility] = None,
      format: SchemaFormat = SchemaFormat.AVRO, labels: Map[LabelKey, String] = Map.empty) =
    // Every subject is on cluster sr-cluster. The three trailing fields are left as None, None and
    // Nil; the version read back later is set by the service.
    Subject(SubjectName.unsafe(name), slug, labels, format, compatibility, schema, None, None, Nil)

  @Test def subjectsOfAClusterRegistry(): Unit = run(ZIO.serviceWithZIO[SubjectService] { s =>
    val labels: Map[LabelKey, String] = Map(UserDefinedLabelKey("team") -> "orders")
    for
      created <- s.upsert(subject("orders-value", record("Order", "id"), Some(FULL), labels = labels), slug, admin)
      json    <- s.upsert(subject("events-value", """{"type":"object","properties":{"a":{"type":"string"}}}""", format = SchemaFormat.JSON), slug, admin)
      proto   <- s.upsert(subject("users-value", "syntax = \"proto3\";\nmessage User { string name = 1; }", format = SchemaFormat.PROTOBUF), slug, admin)
      found   <- s.findByName(SubjectName.unsafe("orders-value"), slug, admin)
      deleted <- s.delete(SubjectName.unsafe("events-value"), slug, admin)
      listed  <- s.list(slug, admin)
    yield
      assertEquals(List(Created, Created, Created), List(created, json, proto))
      val f = found.get
      // A freshly created subject reads back as version 1 with its labels and explicit FULL level.
      assertEquals((labels, Some(FULL), Some(1), SchemaFormat.AVRO), (f.labels, f.compatibility, f.version, f.format))
      assertTrue(f.schema.contains("\"Order\""), f.schema)
      assertTrue(deleted)
      // events-value is gone after the delete, so only the other two remain.
      assertEquals(Set("orders-value", "users-value"), listed.map(_.name: String).toSet)
  })

  @Test def compatibilityInheritedOrOnTheSubjectAndChangeDetection(): Unit = run(ZIO.serviceWithZIO[SubjectService] { s =>
    val v1 = subject("payments-value", record("Payment", "id"))
    for
      _          <- s.upsert(v1, slug, admin)
      inherited  <- s.findByName(v1.name, slug, admin)
      // Upserting an identical schema reports NotChanged and registers no new version.
      same       <- s.upsert(v1, slug, admin)
      // The global level is BACKWARD: a new field without default is refused, in a dry run and for real.
      dryRefused <- s.dryUpsert(v1.copy(schema = record("Payment", "id", "amount")), slug, admin).flip
      refused    <- s.upsert(v1.copy(schema = record("Payment", "id", "amount")), slug, admin).flip
      // A schema that does not parse is also reported as NewSchemaIncompatible, as the check below
      // shows.
      badSchema  <- s.upsert(v1.copy(schema = "{not avro"), slug, admin).flip
      // Set on the subject, NONE lets it through; the same level again changes nothing; no level returns to inheritance.
      dryLevel   <- s.dryUpsert(v1.copy(compatibility = Some(NONE)), slug, admin)
      level      <- s.upsert(v1.copy(compatibility = Some(NONE)), slug, admin)
      sameLevel  <- s.upsert(v1.copy(compatibility = Some(NONE)), slug, admin)
      widened    <- s.upsert(v1.copy(schema = record("Payment", "id", "amount"), compatibility = Some(NONE)), slug, admin)
      own        <- s.findByName(v1.name, slug, admin)
      back       <- s.upsert(v1.copy(schema = record("Payment", "id", "amount")), slug, admin)
      again      <- s.findByName(v1.name, slug, admin)
    yield
      // No level set on the subject reads back as None, meaning it is inherited.
      assertEquals((None, Some(1)), (inherited.get.compatibility, inherited.get.version))
      assertEquals(NotChanged, same)
      List(dryRefused, refused, badSchema).foreach(e => assertTrue(e.isInstanceOf[SubjectService.NewSchemaIncompatible], e.toString))
      // The refusal message carries the registry's reason code for the added field without a
      // default.
      assertTrue(refused.getMessage.contains("READER_FIELD_MISSING_DEFAULT_VALUE"), refused.getMessage)
      // Setting NONE is Updated, whether dry or real, and repeating it is NotChanged. The widened
      // schema passes under NONE. Dropping the level back to None counts as Updated.
      assertEquals(List(Updated, Updated, NotChanged, Updated, Updated), List(dryLevel, level, sameLevel, widened, back))
      assertEquals((Some(NONE), Some(2)), (own.get.compatibility, own.get.version))
      // Removing the subject level leaves compatibility as None while the version stays 2, because
      // the schema did not change.
      assertEquals((None, Some(2)), (again.get.compatibility, again.get.version))
  })

  @Test def deleteChecksPermissionBeforeExistence(): Unit = run(ZIO.serviceWithZIO[SubjectService] { s =>
    // A user caller with no rights on subjects, in the default organization.
    val user = ApiCaller.User(Email("nobody@example.com"), OrganizationId.defaultOrg)
    for
      forbidden <- s.delete(SubjectName.unsafe("missing-value"), slug, user).flip
      missing   <- s.delete(SubjectName.unsafe("missing-value"), slug, admin)
    yield
      // The user is refused even though the subject does not exist, so the permission check comes
      // first.
      assertTrue(forbidden.isInstanceOf[SubjectService.NoRightOnSubject], forbidden.toString)
      // For the admin, deleting a missing subject returns false instead of failing.
      assertFalse(missing)
  })

object SubjectServiceTest:
  /**
   * Started when the object is initialised. Its real port is read back from getAddress when the
   * registry URL is built.
   */
  private val registry = SchemaRegistryStandIn.start(0)
  val slug: ClusterSlug = ClusterSlug.unsafe("sr-cluster")
  val admin: ApiCaller  = ApiCaller.Token.AdminToken(UUID.randomUUID(), OrganizationId.defaultOrg, "admin", "", None, None, None, Instant.EPOCH)

  /** The live layers on a fresh database, with one cluster whose registry is the stand-in; never closed. */
  private lazy val env = TestDb.run(Scope.make.flatMap(scope =>
    ZLayer.make[SubjectService & KafkaClusterService](
      TestDb.layer, EncryptionClient.live, KafkaClusterRepository.live, CertificateRepository.live, KafkaClusterService.live,
      KafkaClientFactory.live, KafkaClientProvider.live, GroupRepository.live, PlatformPermissionService.live,
      SchemaMetadataRepository.live, AuditLogEventRepository.live, SubjectService.live
    ).build.provideEnvironment(ZEnvironment(scope)).tap { env =>
      val url = s"http://127.0.0.1:${registry.getAddress.getPort}"
      // Registers the cluster through selfServeUpsert so that SubjectService can look up this
      // registry by the slug.
      env.get[KafkaClusterService].selfServeUpsert(admin, KafkaClusterForCli(ResourceName.unsafe(slug), Map.empty, ClusterName("SR"),
        BootstrapServers("localhost:9092"), Map.empty, None, None, Some(ConfluentLike(url, NoSecurity, None, false)), None, None), false)
    }
  ))

  /**
   * Runs the effect with the shared environment on TestDb.run.
   */
  def run[E, A](effect: ZIO[SubjectService, E, A]): A = TestDb.run(effect.provideEnvironment(env))
