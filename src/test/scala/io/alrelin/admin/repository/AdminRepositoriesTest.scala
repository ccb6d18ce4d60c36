/*
 * Exercises the admin repositories against one test database: applications, their instances,
 * cross-instance permissions, topic policies, application groups, plain groups, tokens and manual
 * migration status. The companion object builds one environment on first use, and the tests share
 * it. Each test fetches a repository with get and runs each effect to its value with run. Each
 * test creates its own cluster slugs and resource names, and the instance, permission and group
 * helpers wrap the setup, so assertions can compare upsert outcomes (Created, NotChanged, Updated)
 * and the typed errors directly.
 */
package io.alrelin.admin.repository

import io.alrelin.admin.domain.models.UpsertResult.*
import io.alrelin.admin.repository.ApplicationInstancePermissionRepository.*
import io.alrelin.admin.repository.ApplicationInstanceRepository.*
import io.alrelin.common.db.Database
import io.alrelin.core.domain.auth.ApiCaller.Token.ApplicationInstanceToken
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.selfserve.*
import io.alrelin.core.domain.selfserve.ApplicationGroup.ApplicationResourcePermission
import io.alrelin.core.domain.selfserve.ResourcePatternType.{Literal, Prefixed}
import io.alrelin.core.domain.selfserve.ResourcePermission.{Read, Write}
import io.alrelin.core.domain.selfserve.policy.{ApplicationPolicy, ApplicationPolicyKind, PolicyConstraint}
import io.alrelin.core.domain.values.{Email, ResourceName}
import io.alrelin.core.model.Permission
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.testkit.TestDb
import cats.data.NonEmptyList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import zio.*

import java.util.UUID
import scala.collection.immutable.SortedSet

class AdminRepositoriesTest:
  import AdminRepositoriesTest.*

  /**
   * Walks one application through its upsert outcomes, a lookup scoped by organization, and a
   * delete that is refused while an instance still points at it.
   */
  @Test def applications(): Unit =
    val repo  = get[ApplicationRepository]
    // The owning group must exist before the application, because the request carries group.id;
    // the next assertions show findByName reporting that group's name "team" as the owner.
    val group = run(get[GroupRepository].create("team", org, Nil))
    val req   = ApplicationRequest(n("app"), "App", None, group.id, "p")
    // The same request twice and then a changed title give Created, NotChanged, Updated, so upsert
    // compares against the stored row instead of reporting every call as a write.
    assertEquals(List(Created, NotChanged, Updated), List(req, req, req.copy(title = "New")).map(r => run(repo.upsert(org, r))))
    assertEquals(Some("team"), run(repo.findByName(org, n("app"))).map(_.owner))
    // The same name under organization 2 finds nothing, which shows lookups are scoped by
    // organization.
    assertEquals(None, run(repo.findByName(OrganizationId(2), n("app"))))
    val c = cluster("apps")
    instance(n("app-dev"), n("app"), c)
    // While app-dev references the application, delete fails with ApplicationHasInstance; either
    // turns that typed failure into a Left so it can be compared.
    assertEquals(Left(ApplicationRepository.ApplicationHasInstance(n("app"))), run(repo.delete(org, n("app")).either))
    run(get[ApplicationInstanceRepository].delete(org, n("app-dev")))
    // Once the instance is gone, the first delete returns true and a repeat returns false, so
    // deleting a missing application is not an error.
    assertEquals(List(true, false), List.fill(2)(run(repo.delete(org, n("app")))))

  @Test def instances(): Unit =
    val repo = get[ApplicationInstanceRepository]
    val (c1, c2) = (cluster("i1"), cluster("i2"))
    // The referenced policy has to exist first; a reference to an unknown one fails with
    // PolicyReferenceUnknown, as checked below.
    run(get[ApplicationPolicyRepository].upsert(org, ApplicationPolicy(n("pol"), ApplicationPolicyKind.TopicKind, Nil)))
    val req = ApplicationInstanceRequest(n("a-dev"), n("a"), c1, Set(n("pol")), Set(owned("orders", Prefixed)), Some("sa"))
    assertEquals(List(Created, NotChanged, Updated), List(req, req, req.copy(serviceAccount = Some("sa2"))).map(r => run(repo.upsert(org, r))))
    // flip swaps the error and success channels, so the expected error becomes the value that run
    // returns for comparison.
    def fails(r: ApplicationInstanceRequest) = run(repo.upsert(org, r).flip)
    // Reusing the name a-dev under a different application is a name conflict, not an update.
    assertEquals(ApplicationInstanceNameConflict(n("a-dev")), fails(req.copy(application = n("b"))))
    // After the third upsert, sa2 belongs to a-dev; a new instance on the same cluster and
    // application claiming sa2 is refused, and the error names the current holder.
    assertEquals(ServiceAccountIsAlreadyLinkedToAnotherApplicationInstance("sa2", n("a-dev")), fails(req.copy(name = n("b-dev"), serviceAccount = Some("sa2"))))
    // Only unknown references are reported: pol exists, so the set holds just nope.
    assertEquals(PolicyReferenceUnknown(Set(n("nope"))), fails(req.copy(name = n("b-dev"), topicPolicyRefs = Set(n("pol"), n("nope")))))
    // This request keeps sa2, yet the next line shows it accepted once both the application (b)
    // and the cluster (c2) differ from a-dev's.
    val other = req.copy(name = n("b-dev"), application = n("b"), serviceAccount = Some("sa2"), resources = Set(owned("pay", Literal)))
    assertEquals(Created, run(repo.upsert(org, other.copy(clusterId = c2))))
    instance(n("b-prod"), n("b"), c1, Set(owned("billing", Literal)))
    // On c1, excluding a-dev leaves only b-prod's literal billing topic, paired with its
    // application b; b-dev's pay topic lives on c2 and does not appear.
    assertEquals(List("b" -> owned("billing", Literal).toResource), run(repo.findResourceOfClusterNotOwnByApp(org, c1, n("a-dev"))))
    // A permission from a-dev to b-prod makes b-prod undeletable until p1 is removed.
    permission("p1", n("a-dev"), n("b-prod"), Resource(ResourceType.Topic, "orders", Literal, None), Read, c1)
    assertEquals(Left(ApplicationInstanceHasPermission(n("b-prod"))), run(repo.delete(org, n("b-prod")).either))
    run(get[ApplicationInstancePermissionRepository].delete(org, n("p1")))
    // A group of application b with a permission on b-prod blocks b-prod's deletion in the same
    // way a permission does.
    run(get[ApplicationGroupRepository].upsert(group("g-b", n("b"), n("b-prod"))))
    assertEquals(Left(ApplicationInstanceHasGroup(n("b-prod"))), run(repo.delete(org, n("b-prod")).either))
    // Removing p1 earlier freed a-dev as well, so it deletes once (true) and a repeat gives false.
    assertEquals(List(true, false), List.fill(2)(run(repo.delete(org, n("a-dev")))))

  @Test def permissions(): Unit =
    val repo    = get[ApplicationInstancePermissionRepository]
    val (c, c2) = (cluster("p1"), cluster("p2"))
    // Instances x, y and z sit on cluster c under applications ax, ay and az; far is under af on
    // c2.
    List("x" -> "ax", "y" -> "ay", "z" -> "az").foreach((i, a) => instance(n(i), n(a), c))
    instance(n("far"), n("af"), c2)
    val topic = Resource(ResourceType.Topic, "orders", Literal, None)
    // Grants y Read on the literal topic orders of x on cluster c, recorded under application ax.
    val req   = ApplicationInstancePermissionRequest(org, c, n("r1"), n("ax"), n("x"), topic, Read, n("y"))
    // create reports true when it stores the permission and false when an identical one already
    // exists.
    assertEquals(List(true, false), List.fill(2)(run(repo.create(org, req))))
    // Reusing the name r1 with Write instead of Read fails, so create never rewrites a stored
    // permission.
    assertEquals(ApplicationInstancePermissionCantBeModified(n("r1")), run(repo.create(org, req.copy(permission = Write)).flip))
    permission("r2", n("x"), n("z"), topic.copy(name = "ord", patternType = Prefixed), Read, c)
    permission("r3", n("x"), n("z"), topic, Write, c)
    permission("r4", n("x"), n("y"), topic.copy(name = "ord"), Write, c)
    permission("r5", n("x"), n("y"), topic.copy(`type` = ResourceType.Subject), Write, c)
    permission("r6", n("x"), n("far"), topic, Read, c2)
    // Only r1, r2 and r3 can match orders on p1: r4's literal "ord" is not "orders", r5 is a
    // subject and r6 is on p2. Those three target y and z, and only z holds Write, giving the
    // expected (2, 1).
    assertEquals(ResourcePermissionStats(2, 1), run(repo.countSubscribedApplication(org, ClusterSlug.unsafe("p1"), TopicName.unsafe("orders"), ResourceType.Topic)))

  @Test def policies(): Unit =
    val repo   = get[ApplicationPolicyRepository]
    val policy = ApplicationPolicy(n("strict"), ApplicationPolicyKind.TopicKind, List(PolicyConstraint.OneOf("spec.partitions", true, NonEmptyList.of("3"))))
    // Upserting the same policy twice and then dropping its constraints gives Created, NotChanged,
    // Updated.
    assertEquals(List(Created, NotChanged, Updated), List(policy, policy, policy.copy(constraints = Nil)).map(p => run(repo.upsert(org, p))))
    run(repo.upsert(org, policy.copy(name = n("loose"))))
    instance(n("uses"), n("u"), cluster("pol"), policies = Set(n("strict")))
    // Filtering by instance uses returns only the policy it references, not loose.
    assertEquals(List(n("strict")), run(repo.list(org, Some(n("uses")))).map(_.name))
    // A policy still referenced by an instance cannot be deleted, and the error names that
    // instance.
    assertEquals(Left(ApplicationPolicyRepository.ApplicationInstanceReferencePolicy(n("uses"))), run(repo.delete(org, policy.kind, n("strict")).either))
    // The unreferenced policy deletes once, and a second delete reports false.
    assertEquals(List(true, false), List.fill(2)(run(repo.delete(org, policy.kind, n("loose")))))

  @Test def applicationGroups(): Unit =
    val repo = get[ApplicationGroupRepository]
    instance(n("g-dev"), n("gapp"), cluster("grp"))
    // The helper gives the group support one topic permission on g-dev and the external group
    // ext-support.
    val g = group("support", n("gapp"), n("g-dev"))
    assertEquals(List(Created, NotChanged), List.fill(2)(run(repo.upsert(g))))
    val changed = g.copy(members = SortedSet(Email("m@x")), membersFromExternalGroups = SortedSet(Email("e@x")))
    // The first dryUpsert reports Updated, yet the real upsert after it still reports Updated, so
    // the dry run wrote nothing; only after the write does dryUpsert see NotChanged.
    assertEquals(List(Updated, Updated, NotChanged), List(repo.dryUpsert(changed), repo.upsert(changed), repo.dryUpsert(changed)).map(run(_)))
    // The permission names g-dev, which belongs to gapp, while the group claims application other,
    // so the upsert fails with WrongApplicationError.
    assertEquals(ApplicationGroupRepository.Error.WrongApplicationError(), run(repo.upsert(group("bad", n("other"), n("g-dev"))).flip))
    def names(z: UIO[List[ApplicationGroup]]) = run(z).map(_.name)
    // A group is found when any listed name is one of its external groups: ["x", "ext-support"]
    // finds support, and ["x"] finds nothing.
    assertEquals(List(List(n("support")), Nil), List(List("x", "ext-support"), List("x")).map(l => names(repo.findByExternalGroups(l))))
    // findByUser matches both direct members (m@x) and members from external groups (e@x), but not
    // an unrelated address.
    assertEquals(List(List(n("support")), List(n("support")), Nil), List("m@x", "e@x", "o@x").map(e => names(repo.findByUser(Email(e)))))

  @Test def groupsTokensAndMigrations(): Unit =
    val groups = get[GroupRepository]
    val team   = run(groups.create("ops", org, List(Email("u@x"))))
    // The same member in a group of organization 2 must not appear in the organization 1 lookup
    // below.
    run(groups.create("ops2", OrganizationId(2), List(Email("u@x"))))
    assertEquals(List(team), run(groups.findByMember(Email("u@x"), org)))
    val tokens = get[TokenRepository]
    val token  = ApplicationInstanceToken(UUID.randomUUID(), org, n("tok-dev"))
    run(tokens.create(token, "hash"))
    // Lookup by hashed key returns the token only for the exact stored hash.
    assertEquals(List(Some(token), None), List("hash", "other").map(h => run(tokens.findByHashedKey(h))))
    assertEquals(List(token), run(tokens.findApplicationInstanceToken(org)))
    val migrations = get[ManualMigrationRepository]
    // Two status writes for the same key both succeed, and getStatus returns the later one.
    run(migrations.updateStatus("m", "failed") *> migrations.updateStatus("m", "done"))
    assertEquals(Some("done"), run(migrations.getStatus("m")))

object AdminRepositoriesTest:
  /**
   * Every service the tests fetch; get's bound lets any one of them be taken from env by its Tag.
   */
  type Repos = Database & ApplicationRepository & ApplicationInstanceRepository & ApplicationInstancePermissionRepository &
    ApplicationPolicyRepository & ApplicationGroupRepository & GroupRepository & TokenRepository & ManualMigrationRepository

  val org = OrganizationId(1)

  /**
   * Built lazily on first use and shared by every test in the class, so rows written by one test
   * remain for the others. Because >+> passes TestDb.layer's output through, Database sits in the
   * environment next to the repositories.
   */
  lazy val env: ZEnvironment[Repos] = TestDb.run(ZIO.scoped(
    (TestDb.layer >+> (ApplicationRepository.live ++ ApplicationInstanceRepository.live ++ ApplicationInstancePermissionRepository.live ++
      ApplicationPolicyRepository.live ++ ApplicationGroupRepository.live ++ GroupRepository.live ++ TokenRepository.live ++
      ManualMigrationRepository.live)).build
  ))

  /**
   * For example, get[TokenRepository] returns that one service from the shared environment.
   */
  def get[A >: Repos: Tag]: A                = env.get[A]
  def run[E, A](z: ZIO[Any, E, A]): A        = TestDb.run(z)
  def n(s: String): ResourceName             = ResourceName(s)
  def owned(name: String, p: ResourcePatternType) = ResourceWithOwnership(ResourceType.Topic, name, p, None, None)

  /** A cluster row with the given slug, as the cluster repository stores it. */
  def cluster(slug: String): ClusterId =
    val id = ClusterId(UUID.randomUUID())
    // Writes the cluster row straight into kafka_clusters with a fresh random id and '{}' for the
    // last column, so the tests need no cluster repository.
    run(get[Database].transaction(c => Database.update(c, "INSERT INTO kafka_clusters VALUES (?, ?, ?, '{}')", id, org, slug)))
    id

  def instance(name: ResourceName, app: ResourceName, c: ClusterId, res: Set[ResourceWithOwnership] = Set.empty, policies: Set[ResourceName] = Set.empty): Unit =
    // The instance has no service account, and the helper ignores the upsert outcome, so callers
    // cannot tell Created from Updated.
    run(get[ApplicationInstanceRepository].upsert(org, ApplicationInstanceRequest(name, app, c, policies, res, None)))

  def permission(name: String, from: ResourceName, to: ResourceName, r: Resource, p: ResourcePermission, c: ClusterId): Unit =
    // The request's application field is always "app", whatever the from and to instances belong
    // to; callers vary only the name, the endpoints, the resource, the permission and the cluster.
    run(get[ApplicationInstancePermissionRepository].create(org, ApplicationInstancePermissionRequest(org, c, n(name), n("app"), from, r, p, to)))

  def group(name: String, app: ResourceName, instance: ResourceName): ApplicationGroup =
    // One literal permission on topic "t" for the given instance, with topicConsume as its only
    // permission.
    val perm = ApplicationResourcePermission(instance, ApplicationGroup.ResourceType.TOPIC, PatternType.LITERAL, None, "t", SortedSet(Permission("topicConsume")))
    // The external group is always "ext-" plus the group name, which the findByExternalGroups
    // assertion relies on; both member sets start empty.
    ApplicationGroup(n(name), app, "Support", "", SortedSet(perm), SortedSet(s"ext-$name"), SortedSet.empty, SortedSet.empty)
