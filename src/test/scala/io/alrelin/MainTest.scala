/*
 * Drives the running program over HTTP with the TestServer helpers. Resources go through put as a
 * versioned envelope, and answers are checked as status and body. Applications are made directly
 * in the repository, and the shared team group and local cluster are created lazily on first use.
 * All tests therefore share one database, and each test uses names carrying its own number to stay
 * apart. Only the migration test builds its own application layer over a fresh database.
 */
package io.alrelin

import io.alrelin.admin.api.common.adapters.AuthenticationChecker.hashKey
import io.alrelin.admin.domain.models.User
import io.alrelin.admin.repository.*
import io.alrelin.core.domain.auth.ApiCaller.Token.ApplicationInstanceToken
import io.alrelin.common.db.Database
import io.alrelin.core.domain.cluster.EncryptedKafkaCluster
import io.alrelin.core.domain.clusters.values.*
import io.alrelin.core.domain.organization.OrganizationId.defaultOrg
import io.alrelin.core.domain.selfserve.Application
import io.alrelin.core.domain.values.{Email, ResourceName}
import io.alrelin.core.service.platform.{PlatformPermissionServiceLive, Resource as PlatformResource}
import io.alrelin.core.service.platform.PlatformPermissionService.GovernanceAppInstanceName
import io.alrelin.core.v3.domain.Realm
import io.alrelin.core.v3.repository.BuiltinRole
import io.alrelin.selfserve.{KafkaConnectTest, MigrationFixingRbacForAppInstanceService}
import io.alrelin.testkit.TestDb
import io.alrelin.testkit.TestServer.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import zio.{ZIO, ZLayer}

import java.util.UUID

/** The program as Main starts it, over HTTP: applications, instances, permissions, groups and topic policies, and what they rest on (callers, error statuses, licence, migration). */
class MainTest:
  import MainTest.*

  @Test def applications(): Unit =
    app("shop1"); app("gone1")
    assertEquals((200, Updated), put("application", "Application", """{"name":"shop1"}""", appSpec("Shop v2")))
    // The dry-mode PUT also answers Updated, but the GET below still shows Shop v2, so dry mode
    // stores nothing.
    assertEquals((200, Updated), put("application", "Application", """{"name":"shop1"}""", appSpec("Shop v3"), dry = true))
    assertTrue(http("GET", s"$Base/application/shop1")._2.contains("Shop v2"))
    assertTrue(http("GET", s"$Base/application")._2.contains("gone1"))
    // gone1 has no instances; after its delete, a GET answers 404.
    assertEquals(200, http("DELETE", s"$Base/application/gone1")._1)
    assertEquals(404, http("GET", s"$Base/application/gone1")._1)

  @Test def applicationInstances(): Unit =
    app("shop2"); app("bill2")
    assertEquals((200, Created), instance("shop2-dev", "shop2"))
    assertEquals((200, Created), instance("bill2-dev", "bill2"))
    // The application query must keep bill2-dev out of the list.
    val listed = http("GET", s"$Base/application-instance?application=shop2")._2
    assertTrue(listed.contains("shop2-dev") && !listed.contains("bill2-dev"), listed)
    // Expects exactly one audit row for shop2-dev, of type ApplicationInstance.
    val audited = run(ZIO.serviceWithZIO[Database](_.transaction(Database.query(_, "SELECT resource_type FROM selfserve_audit_events WHERE resource_name = ?", "shop2-dev")(_.getString(1)))))
    assertEquals(List("ApplicationInstance"), audited)

  @Test def applicationInstancePermissions(): Unit =
    app("shop3"); app("bill3"); instance("shop3-dev", "shop3"); instance("bill3-dev", "bill3")
    // Grants bill3-dev READ on topics prefixed shop3-dev., owned by shop3-dev of shop3.
    val spec = """{"resource":{"type":"TOPIC","name":"shop3-dev.","patternType":"PREFIXED"},"permission":"READ","grantedTo":"bill3-dev"}"""
    val metadata = """{"name":"shop3-to-bill3","application":"shop3","appInstance":"shop3-dev"}"""
    assertEquals((200, Created), put("application-instance-permission", "ApplicationInstancePermission", metadata, spec))
    def listed(query: String) = http("GET", s"$Base/application-instance-permission?$query")._2.contains("shop3-to-bill3")
    // The permission is found by grantee, owning application and owning instance, but not when the
    // grantee or application filter names the other side.
    assertTrue(listed("filterByGrantedTo=bill3-dev") && listed("filterByApplication=shop3") && listed("filterByApplicationInstance=shop3-dev"))
    assertFalse(listed("filterByGrantedTo=shop3-dev") || listed("filterByApplication=bill3"))

  @Test def applicationGroupsAndUserSignIn(): Unit =
    app("shop4"); instance("shop4-dev", "shop4")
    val permission = """{"resourceType":"TOPIC","appInstance":"shop4-dev","patternType":"PREFIXED","name":"shop4-dev.","permissions":["topicConsume"]}"""
    val spec = s"""{"displayName":"Support","permissions":[$permission],"members":["lead@shop.io"],"externalGroups":["support"]}"""
    assertEquals((200, Created), put("application-group", "ApplicationGroup", """{"application":"shop4","name":"shop4-support"}""", spec))
    run(ZIO.serviceWithZIO[UserRepository](_.create(User(Email("ann@shop.io")))))
    // A stored user whose forwarded groups, given as a comma-and-space list, include support, the
    // group's external group.
    val signedIn = Seq("X-Forwarded-Email" -> "ann@shop.io", "X-Forwarded-Groups" -> "others, support")
    // This request must come before the group read, which expects this user to appear in
    // membersFromExternalGroups.
    assertEquals(200, http("GET", s"$Base/application-group", headers = signedIn)._1)
    val group = http("GET", s"$Base/application-group/shop4-support")._2
    assertTrue(group.contains("lead@shop.io") && group.contains(""""membersFromExternalGroups":["ann@shop.io"]"""), group)

  @Test def applicationGroupKeepsConnectorPermissionsOfEachConnectCluster(): Unit =
    // Two Connect clusters with the same URL, so only their names tell them apart.
    val connects = List("ka", "kb").map(KafkaConnectTest.newConnect(_, "http://localhost:8083"))
    run(ZIO.serviceWithZIO[KafkaClusterRepository](_.upsertCluster(KafkaConnectTest.newCluster("g8").copy(kafkaConnects = connects))))
    app("shop8"); instance("shop8-dev", "shop8", cluster = "g8")
    def permission(connect: String) =
      s"""{"resourceType":"CONNECTOR","appInstance":"shop8-dev","patternType":"PREFIXED","connectCluster":"$connect","name":"shop8-dev.","permissions":["kafkaConnectViewConfig"]}"""
    val spec = s"""{"displayName":"Ops","permissions":[${permission("ka")},${permission("kb")}],"members":["ops@shop.io"]}"""
    assertEquals((200, Created), put("application-group", "ApplicationGroup", """{"application":"shop8","name":"shop8-ops"}""", spec))
    val group = http("GET", s"$Base/application-group/shop8-ops")._2
    // Both connectCluster values must survive, so permissions that differ only by Connect cluster
    // are not merged.
    assertTrue(group.contains(""""connectCluster":"ka"""") && group.contains(""""connectCluster":"kb""""), group)

  @Test def topicPolicies(): Unit =
    val spec = """{"policies":{"metadata.labels.tier":{"constraint":"OneOf","values":["gold","silver"]}}}"""
    assertEquals((200, Created), put("topic-policy", "TopicPolicy", """{"name":"tier5"}""", spec))
    // other5 has the same spec but no instance refers to it, so the app-instance filter must leave
    // it out.
    put("topic-policy", "TopicPolicy", """{"name":"other5"}""", spec)
    // extra is spliced into the spec JSON after resources, hence its leading comma.
    app("shop5"); instance("shop5-dev", "shop5", extra = ""","topicPolicyRefs":["tier5"]""")
    val listed = http("GET", s"$Base/topic-policy?app-instance=shop5-dev")._2
    assertTrue(listed.contains("tier5") && !listed.contains("other5"), listed)

  @Test def callersAreResolvedFromTheirCredentials(): Unit =
    app("shop6"); app("bill6"); instance("shop6-dev", "shop6"); instance("bill6-dev", "bill6")
    val token = ApplicationInstanceToken(UUID.randomUUID(), defaultOrg, ResourceName("shop6-dev"))
    // Stores the key's hash for shop6-dev, so the bearer header below authenticates as that
    // instance.
    run(ZIO.serviceWithZIO[TokenRepository](_.create(token, hashKey("shop6-key"))))
    val asInstance = Seq("Authorization" -> "Bearer shop6-key")
    assertEquals(200, instance("shop6-dev", "shop6", headers = asInstance)._1)
    // The same caller is refused on another application's instance.
    assertEquals(403, instance("bill6-dev", "bill6", headers = asInstance)._1)
    // No credentials, an unknown key and an unknown forwarded email all answer 401.
    for refused <- Seq(Nil, Seq("Authorization" -> "Bearer wrong-key"), Seq("X-Forwarded-Email" -> "nobody@shop.io")) do
      assertEquals(401, http("GET", s"$Base/application", headers = refused)._1)

  @Test def consoleErrorKindsBecomeStatuses(): Unit =
    app("shop7"); instance("shop7-dev", "shop7")
    // An unknown cluster slug answers 404.
    assertEquals(404, instance("shop7-prod", "shop7", cluster = "nowhere")._1)
    // shop7 still has shop7-dev, and deleting it is expected to answer 400, unlike gone1 in
    // applications.
    assertEquals(400, http("DELETE", s"$Base/application/shop7")._1)

  @Test def newApplicationMeetsTheLicenceLimit(): Unit =
    val (status, body) = put("application", "Application", """{"name":"brand-new"}""", appSpec("New"))
    assertEquals(403, status)
    assertTrue(body.contains("License limits reached"), body)
    // The refused application must leave no row behind.
    assertEquals(None, run(ZIO.serviceWithZIO[ApplicationRepository](_.findByName(defaultOrg, ResourceName("brand-new")))))

  @Test def startRecordsTheMigration(): Unit =
    // Startup ran the fixingRbacForAppInstance migration and recorded it as done.
    assertEquals(Some("done"), run(ZIO.serviceWithZIO[ManualMigrationRepository](_.getStatus("fixingRbacForAppInstance"))))

  /** The RBAC repair migration on a database of its own: bindings left on a cluster by no stored instance go, application-group ones stay. */
  @Test def migrationRemovesBindingsLeftOnClusters(): Unit = TestDb.run(ZIO.scoped(
    (ZLayer.succeed(TestDb.freshSettings()) >>> Main.appLayer).build.flatMap(env =>
      (for
        stored <- ZIO.succeed(KafkaConnectTest.newCluster("m13")).tap(c => ZIO.serviceWithZIO[KafkaClusterRepository](_.upsertCluster(c)))
        rbac   <- ZIO.serviceWith[Database](PlatformPermissionServiceLive(_, env.get[GroupRepository]))
        topic   = PlatformResource.Topic("ghost.*", Some(stored.id.toString))
        _      <- rbac.addApplicationOwnershipOnResources(Realm.fromOrganizationId(defaultOrg), ResourceName("ghost"),
                    Map(GovernanceAppInstanceName(ResourceName("ghost-dev")) -> List(topic)), Set.empty)
        _      <- rbac.setApplicationGroup(Realm.fromOrganizationId(defaultOrg), ResourceName("ghost-ops"),
                    Map(PlatformResource.GovernanceApplicationInstance(ResourceName("ghost-dev"), ResourceName("ghost")) -> Map(topic -> Set(BuiltinRole.TopicConsume.id))), Set.empty)
        _      <- ZIO.serviceWithZIO[MigrationFixingRbacForAppInstanceService](_.run)
        count   = (table: String) => ZIO.serviceWithZIO[Database](_.transaction(Database.query(_, s"SELECT count(*) FROM $table")(_.getInt(1))))
        owned  <- count("rbac_ownerships")
        group  <- count("rbac_application_group_permissions")
        status <- ZIO.serviceWithZIO[ManualMigrationRepository](_.getStatus("fixingRbacForAppInstance"))
      yield assertEquals((List(0), List(1), Some("done")), (owned, group, status))).provideEnvironment(env)
    )
  ))

object MainTest:
  val Base    = "/public/self-serve/v1"
  /**
   * Compared verbatim with response bodies, so spacing and key order must match the server's JSON.
   */
  val Created = """{"upsertResult":"Created"}"""
  val Updated = """{"upsertResult":"Updated"}"""

  /**
   * Created once, on the first app call; every test application is owned by this group.
   */
  private lazy val team = run(ZIO.serviceWithZIO[GroupRepository](_.create("team", defaultOrg, Nil)))

  /**
   * The local cluster with a fresh random id, registered once, on the first instance call.
   */
  private lazy val cluster = run(ZIO.serviceWithZIO[KafkaClusterRepository](_.upsertCluster(EncryptedKafkaCluster(
    ClusterId(UUID.randomUUID()), defaultOrg, ClusterSlug("local"), ClusterName("Local"), BootstrapServers("localhost:9092"),
    Map.empty, None, None, Map.empty, None, Nil, Nil, None, None
  ))))

  /** Applications are made in the repository: the licence refuses new ones over HTTP. */
  def app(name: String): Unit =
    // Each application's owner is the shared team, given by its id; the first call here forces the
    // team's creation.
    run(ZIO.serviceWithZIO[ApplicationRepository](_.upsert(defaultOrg, Application(ResourceName(name), name, None, "team", "").toRequest(team.id))))

  def appSpec(title: String) = s"""{"title":"$title","topicPolicyRef":"","owner":"team"}"""

  /**
   * dryMode is always sent, false by default, and the Admin headers are used unless a test passes
   * its own; the result is the status and body pair.
   */
  def put(segment: String, kind: String, metadata: String, spec: String, headers: Seq[(String, String)] = Admin, dry: Boolean = false) =
    http("PUT", s"$Base/$segment?dryMode=$dry", s"""{"apiVersion":"v1","kind":"$kind","metadata":$metadata,"spec":$spec}""", headers)

  /** An instance on `cluster` owning the topics prefixed with its name, without service account (so no broker is needed). */
  def instance(name: String, app: String, cluster: String = "local", extra: String = "", headers: Seq[(String, String)] = Admin) =
    // Evaluating the lazy cluster makes sure local exists before the PUT. Otherwise an instance on
    // local would meet an unknown cluster, which consoleErrorKindsBecomeStatuses expects to answer
    // 404.
    MainTest.cluster
    val resources = s"""[{"type":"TOPIC","name":"$name.","patternType":"PREFIXED"}]"""
    put("application-instance", "ApplicationInstance", s"""{"name":"$name","application":"$app"}""", s"""{"cluster":"$cluster","resources":$resources$extra}""", headers)
