/*
 * Tests PlatformPermissionService.resolvePermissions for admin tokens, users and application
 * instance tokens, after the service's write calls. These calls set owners, grant ownership on
 * resources, add instance roles, link tokens, manage application groups and remove bindings. All
 * tests share one environment built lazily in the companion object, so each works in its own realm
 * (organizations 1 to 6) to keep bindings from leaking between tests. Most assertions go through
 * on, which resolves one caller on one resource in a realm and returns the resulting permission
 * set.
 */
package io.alrelin.core.service.platform

import io.alrelin.admin.repository.GroupRepository
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.auth.ApiCaller.Token.{AdminToken, ApplicationInstanceToken}
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectId
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.{Email, ResourceName}
import io.alrelin.core.model.Permission
import io.alrelin.core.service.platform.PlatformPermission.*
import io.alrelin.core.service.platform.PlatformPermissionService.GovernanceAppInstanceName
import io.alrelin.core.service.platform.Resource.*
import io.alrelin.core.service.platform.Resource.KafkaConnectNamespace.ClusterIdAndConnectId
import io.alrelin.core.v3.domain.Realm
import io.alrelin.core.v3.repository.BuiltinRole
import io.alrelin.testkit.TestDb
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import zio.*

import java.time.Instant
import java.util.UUID

class PlatformPermissionServiceTest:
  import PlatformPermissionServiceTest.*

  /**
   * topicAll is what a full owner gets on a matching topic. The tests expect topicRead from
   * limited ownership, from the TopicConsume role and from a group's topicProduce permission
   * alike.
   */
  private val topicAll: Set[PlatformPermission] = Set(KafkaTopicsConfigEdit, KafkaTopicsConfigRead, KafkaTopicsCreate, KafkaTopicsDelete, KafkaTopicsEmpty, KafkaTopicsDescribe)
  private val topicRead: Set[PlatformPermission] = Set(KafkaTopicsConfigRead, KafkaTopicsDescribe)
  /**
   * What an owner gets on its governance application or instance.
   */
  private val gov: Set[PlatformPermission]       = Set(GovernanceApplicationsEdit, GovernanceEnvPermissionEdit)

  @Test def eachCallerKindOnThePlatform(): Unit =
    val admin = AdminToken(UUID.randomUUID(), org(1), "admin", "h", None, None, None, Instant.now())
    // An admin token gets every PlatformPermission value, even on a topic with no bindings.
    assertEquals(PlatformPermission.values.toSet, on(1, admin, Topic("any", c1)))
    // A user gets these three on Platform with no bindings at all; the instance token on the next
    // line gets the same without PlatformApplicationsCreate.
    assertEquals(Set(PlatformTaasUser, PlatformApplicationsCreate, PlatformConnectionsRead), on(1, user(1, "a@x"), Platform))
    assertEquals(Set(PlatformTaasUser, PlatformConnectionsRead), on(1, token(1, "i"), Platform))
    // With no ownership, a user gets nothing on a governance application.
    assertEquals(Set.empty, on(1, user(1, "a@x"), GovernanceApplication(name("app"))))

  @Test def ownerGetsGovernanceAndFullOrLimitedOwnershipByLiteralOrPrefix(): Unit =
    run(for
      g <- ZIO.serviceWithZIO[GroupRepository](_.create("team", org(2), List(Email("alice@x"))))
      p <- ZIO.service[PlatformPermissionService]
      _ <- p.setApplicationOwner(realm(2), Right(Group(g.id.toString)), name("app"))
      _ <- p.setApplicationOwner(realm(2), Left(Email("bob@x")), name("app2"))
      _ <- p.addApplicationOwnershipOnResources(realm(2), name("app"), Map(inst("i") -> List(Topic("orders-*", c1), Topic("ledger", c1))), Set(Topic("ledger", c1)))
    yield ())
    // Only orders-eu on c1 matches the orders-* prefix and only ledger on c1 matches the literal.
    // The same topic on c2 is another cluster, ledgerX shows literal matching is exact, and the
    // subject is another resource type.
    val asked = Set(Topic("orders-eu", c1), Topic("ledger", c1), Topic("orders-eu", c2), Topic("ledgerX", c1), Subject("orders-eu", c1))
    val got   = run(ZIO.serviceWithZIO[PlatformPermissionService](_.resolvePermissions(realm(2), user(2, "alice@x"), asked)))
    // resolvePermissions returns an entry for every asked resource: orders-eu gets topicAll,
    // ledger gets only topicRead because it was passed in the limited set, and every other entry
    // is empty.
    assertEquals(Map(Topic("orders-eu", c1) -> topicAll, Topic("ledger", c1) -> topicRead) ++ (asked -- Set(Topic("orders-eu", c1), Topic("ledger", c1))).map(_ -> Set.empty), got)
    // alice owns app through her group, so she gets gov on instance i of app.
    assertEquals(gov, on(2, user(2, "alice@x"), GovernanceApplicationInstance(name("i"), name("app"))))
    assertEquals(gov, on(2, user(2, "bob@x"), GovernanceApplication(name("app2"))))
    // Ownership is per application: bob owns app2 but gets nothing on app.
    assertEquals(Set.empty, on(2, user(2, "bob@x"), GovernanceApplication(name("app"))))
    def check(email: String) =
      // Check gives a boolean for one permission on one resource; carol, outside the owning group,
      // gets false.
      run(Check.that(user(2, email)).hasPermission(GovernanceApplicationsEdit).onResource(GovernanceApplication(name("app"))).hasAllPermissions())
    assertEquals((true, false), (check("alice@x"), check("carol@x")))

  @Test def instanceTokenGetsItsOwnershipRolesAndApplication(): Unit =
    // A connector is identified by its namespace (cluster id and connect id) plus a name or
    // pattern.
    val connector = KafkaConnect(ClusterIdAndConnectId("c1", KafkaConnectId.wrap(UUID.randomUUID())), "sink-a")
    val tokenI2   = token(3, "i2")
    // app1 owns t1 through instance i1, while i2 of app2 gets only TopicConsume on t1 and
    // KafkaConnectEditConfig on connectors matching sink-*.
    run(ZIO.serviceWithZIO[PlatformPermissionService](p =>
      p.addApplicationOwnershipOnResources(realm(3), name("app1"), Map(inst("i1") -> List(Topic("t1", c1))), Set.empty) *>
        p.addApplicationInstanceRoles(realm(3), "app2", "i2", Topic("t1", c1), Set(BuiltinRole.TopicConsume.id)) *>
        p.addApplicationInstanceRoles(realm(3), "app2", "i2", connector.copy(connectorNameOrPattern = "sink-*"), Set(BuiltinRole.KafkaConnectEditConfig.id))
    ))
    // Without a token link, the instance the token names.
    assertEquals(topicRead, on(3, tokenI2, Topic("t1", c1)))
    // The role was granted on the pattern sink-*, which matches the connector name sink-a.
    assertEquals(Set(KafkaConnectsConfigView, KafkaConnectsConfigEdit), on(3, tokenI2, connector))
    // The same name under another connect id gets nothing, so the namespace must match as well.
    assertEquals(Set.empty, on(3, tokenI2, connector.copy(namespace = ClusterIdAndConnectId("c1", KafkaConnectId.wrap(UUID.randomUUID())))))
    // The token of i2 gets GovernanceApplicationsEdit on its application app2; the next line shows
    // GovernanceEnvPermissionEdit on its instance, and the line after shows nothing on app1.
    assertEquals(Set(GovernanceApplicationsEdit), on(3, tokenI2, GovernanceApplication(name("app2"))))
    assertEquals(Set(GovernanceEnvPermissionEdit), on(3, tokenI2, GovernanceApplicationInstance(name("i2"), name("app2"))))
    assertEquals(Set.empty, on(3, tokenI2, GovernanceApplication(name("app1"))))
    // A token link wins over the name.
    run(ZIO.serviceWithZIO[PlatformPermissionService](_.addApplicationInstanceToken(realm(3), "app1", "i1", tokenI2.id.toString)))
    // Once linked to i1, the token gets topicAll from app1's ownership through i1, instead of the
    // topicRead that i2's consume role gave it.
    assertEquals(topicAll, on(3, tokenI2, Topic("t1", c1)))

  @Test def applicationGroupMembersGetTheGroupRoles(): Unit =
    // Each call passes the full member set, and the assertions show earlier members who are left
    // out losing the group's roles.
    def set(members: Set[String]) = ZIO.serviceWithZIO[PlatformPermissionService](
      _.setApplicationGroup(
        realm(4),
        name("g"),
        Map(GovernanceApplicationInstance(name("i"), name("app")) -> Map(Subject("s-*", c1) -> Set(Permission("subjectView")), Topic("t", c1) -> Set(Permission("topicProduce")))),
        members.map(Email(_))
      )
    )
    run(set(Set("alice@x")))
    // s-1 matches the subject pattern s-*, giving KafkaSubjectsRead, and the topicProduce
    // permission on t yields topicRead.
    assertEquals((Set(KafkaSubjectsRead), topicRead), (on(4, user(4, "alice@x"), Subject("s-1", c1)), on(4, user(4, "alice@x"), Topic("t", c1))))
    assertEquals(Set.empty, on(4, user(4, "bob@x"), Topic("t", c1)))
    run(set(Set("bob@x")))
    // After the second set, alice is no longer a member and gets nothing, while bob now gets the
    // group's topic access.
    assertEquals((Set.empty, topicRead), (on(4, user(4, "alice@x"), Topic("t", c1)), on(4, user(4, "bob@x"), Topic("t", c1))))
    run(ZIO.serviceWithZIO[PlatformPermissionService](_.deleteApplicationGroup(realm(4), name("g"))))
    // Deleting the group removes what its members got from it.
    assertEquals(Set.empty, on(4, user(4, "bob@x"), Topic("t", c1)))

  @Test def realmsAreKeptApartAndRemovedBindingsGiveNothing(): Unit =
    val (t1, t2, t3) = (Topic("t1", c1), Topic("t2", c1), Topic("t3", c2))
    val tok          = token(5, "other")
    run(ZIO.serviceWithZIO[PlatformPermissionService](p =>
      p.setApplicationOwner(realm(5), Left(Email("bob@x")), name("app")) *>
        p.addApplicationOwnershipOnResources(realm(5), name("app"), Map(inst("i") -> List(t1, t2, t3)), Set.empty) *>
        p.addApplicationInstanceRoles(realm(5), "app", "j", t1, Set(BuiltinRole.TopicConsume.id)) *>
        p.addApplicationInstanceToken(realm(5), "app", "i", tok.id.toString)
    ))
    // The same email in organization 6 gets nothing from realm 5's bindings.
    assertEquals(Set.empty, on(6, user(6, "bob@x"), t1))
    // Token tok names instance "other", yet its link to instance i gives it i's full ownership of
    // t1.
    assertEquals(topicAll, on(5, tok, t1))
    run(ZIO.serviceWithZIO[PlatformPermissionService](_.removeApplicationPublicToken(realm(5), tok.id.toString)))
    assertEquals(Set.empty, on(5, tok, t1))
    // Applies one removal, then reports whether bob, the owner of app, still has anything on t1,
    // t2 and t3, plus on the governance application.
    def afterRemoving(remove: PlatformPermissionService => IO[Any, Unit]) =
      run(ZIO.serviceWithZIO[PlatformPermissionService](remove))
      List(t1, t2, t3).map(on(5, user(5, "bob@x"), _).nonEmpty) :+ on(5, user(5, "bob@x"), GovernanceApplication(name("app"))).nonEmpty
    // Removing ownership of t2 alone leaves t1, t3 and governance untouched.
    assertEquals(List(true, false, true, true), afterRemoving(_.removeApplicationOwnershipOnResources(realm(5), name("app"), Map(inst("i") -> List(t2)))))
    // Deleting environment c2 drops t3, the only topic on cluster c2.
    assertEquals(List(true, false, false, true), afterRemoving(_.deleteApplicationEnv(realm(5), "c2")))
    // Deleting instance i drops bob's last topic access but keeps his governance on app.
    assertEquals(List(false, false, false, true), afterRemoving(_.deleteApplicationInstance(realm(5), name("app"), name("i"))))
    // Instance j's TopicConsume role on t1 survives the deletion of instance i, and a fresh token
    // naming j still gets topicRead.
    assertEquals(topicRead, on(5, token(5, "j"), t1))
    // Deleting the application removes the remaining governance access, and the next line shows
    // j's role is gone too.
    assertEquals(List(false, false, false, false), afterRemoving(_.deleteApplication(realm(5), name("app"))))
    assertEquals(Set.empty, on(5, token(5, "j"), t1))

object PlatformPermissionServiceTest:
  val c1: Option[String] = Some("c1")
  val c2: Option[String] = Some("c2")

  val layer: ULayer[PlatformPermissionService & GroupRepository] =
    // orDie turns database layer failures into defects, which makes the whole layer a ULayer.
    ZLayer.make[PlatformPermissionService & GroupRepository](TestDb.layer.orDie, GroupRepository.live, PlatformPermissionService.live)

  /**
   * Built once on first use; every test's run reuses this environment.
   */
  private lazy val env = TestDb.run(ZIO.scoped(layer.build))

  def run[E, A](effect: ZIO[PlatformPermissionService & GroupRepository, E, A]): A = TestDb.run(effect.provideEnvironment(env))

  def org(n: Int): OrganizationId  = OrganizationId(n)
  def realm(n: Int): Realm         = Realm.fromOrganizationId(org(n))
  def name(s: String): ResourceName = ResourceName.unsafe(s)
  def inst(s: String)               = GovernanceAppInstanceName(name(s))
  def user(n: Int, email: String)   = ApiCaller.User(Email(email), org(n))
  /**
   * Each call makes a new token with a random id, so two calls with the same instance name give
   * different tokens.
   */
  def token(n: Int, instance: String) = ApplicationInstanceToken(UUID.randomUUID(), org(n), name(instance))

  def on(n: Int, caller: ApiCaller, r: Resource): Set[PlatformPermission] =
    run(ZIO.serviceWithZIO[PlatformPermissionService](_.resolvePermissions(realm(n), caller, r)))
