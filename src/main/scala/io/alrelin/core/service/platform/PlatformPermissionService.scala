package io.alrelin.core.service.platform

import io.alrelin.admin.repository.GroupRepository
import io.alrelin.common.db.Database
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.permissions.RoleId
import io.alrelin.core.domain.values.{Email, ResourceName}
import io.alrelin.core.model.Permission
import io.alrelin.core.service.platform.PlatformPermissionService.GovernanceAppInstanceName
import io.alrelin.core.service.platform.PlatformPermission.*
import io.alrelin.core.service.platform.Resource.*
import io.alrelin.core.service.platform.Resource.KafkaConnectNamespace.ClusterIdAndConnectId
import io.alrelin.core.v3.domain.Realm
import io.alrelin.core.v3.repository.BuiltinRole
import io.alrelin.core.v3.request.PermissionError
import zio.{IO, URLayer, ZIO, ZLayer}

import java.sql.{Connection, ResultSet}

/** The RBAC store: resolves the permissions of callers on resources, and keeps the grants of self-serve in sync. */
trait PlatformPermissionService:

  /** The permissions the caller holds on each of the resources; every given resource is a key of the result. */
  def resolvePermissions[R <: Resource](realm: Realm, caller: ApiCaller, resources: Set[R]): IO[PermissionError, Map[R, Set[PlatformPermission]]]

  /** The permissions the caller holds on the resource. */
  def resolvePermissions[R <: Resource](realm: Realm, caller: ApiCaller, resource: R): IO[PermissionError, Set[PlatformPermission]]

  /** Removes an application and every grant made on it. */
  def deleteApplication(realm: Realm, name: ResourceName): IO[PermissionError, Unit]

  /** Makes the owner (a user, by email, or a group) the owner of the application. */
  def setApplicationOwner(realm: Realm, owner: Either[Email, Resource.Group], application: ResourceName): IO[PermissionError, Unit]

  /** Removes an application instance and the grants made to it. */
  def deleteApplicationInstance(realm: Realm, application: ResourceName, instance: ResourceName): IO[PermissionError, Unit]

  /** Takes from each instance of the application the ownership of the listed resources. */
  def removeApplicationOwnershipOnResources(
      realm: Realm,
      application: ResourceName,
      ownership: Map[GovernanceAppInstanceName, List[SealedResource]]
  ): IO[PermissionError, Unit]

  /**
   * Gives each instance of the application the ownership of the listed resources; the ownership of those in
   * `limitedOwnership` (a subset of them) is limited.
   */
  def addApplicationOwnershipOnResources(
      realm: Realm,
      application: ResourceName,
      ownership: Map[GovernanceAppInstanceName, List[SealedResource]],
      limitedOwnership: Set[SealedResource]
  ): IO[PermissionError, Unit]

  /** Grants the roles on the resource to an application instance. */
  def addApplicationInstanceRoles(
      realm: Realm,
      application: String,
      applicationInstance: String,
      resource: SealedResource,
      roles: Set[RoleId]
  ): IO[PermissionError, Unit]

  /** Revokes the roles on the resource from an application instance. */
  def removeApplicationInstanceRoles(
      realm: Realm,
      application: String,
      applicationInstance: String,
      resource: SealedResource,
      roles: Set[RoleId]
  ): IO[PermissionError, Unit]

  /** Links the API token with the given id to an application instance. */
  def addApplicationInstanceToken(realm: Realm, application: String, applicationInstance: String, tokenId: String): IO[PermissionError, Unit]

  /** Removes the API token with the given id from the RBAC. */
  def removeApplicationPublicToken(realm: Realm, tokenId: String): IO[PermissionError, Unit]

  /** Removes an application environment (a cluster) from the RBAC. */
  def deleteApplicationEnv(realm: Realm, env: String): IO[PermissionError, Unit]

  /**
   * Replaces the application group: its members, and the permissions it grants, per application instance, on
   * each resource.
   */
  def setApplicationGroup(
      realm: Realm,
      name: ResourceName,
      permissions: Map[GovernanceApplicationInstance, Map[SealedResource, Set[Permission]]],
      members: Set[Email]
  ): IO[PermissionError, Unit]

  /** Removes an application group and the permissions it grants. */
  def deleteApplicationGroup(realm: Realm, name: ResourceName): IO[PermissionError, Unit]

object PlatformPermissionService:
  /** The name of an application instance, as the key of an ownership map. */
  final case class GovernanceAppInstanceName(name: ResourceName)

  val live: URLayer[Database & GroupRepository, PlatformPermissionService] = ZLayer.fromFunction(PlatformPermissionServiceLive(_, _))

/**
 * The RBAC store over PostgreSQL (schema/rbac.sql): the bindings it is told, per realm, with resources kept as their
 * ResourceCodec key. A caller's permissions are worked out from them at each resolution.
 */
final case class PlatformPermissionServiceLive(db: Database, groups: GroupRepository) extends PlatformPermissionService:
  import PlatformPermissionServiceLive.*

  private type Grants = Resource => Set[PlatformPermission]

  private def tx[A](f: Connection => A): IO[PermissionError, A] =
    db.transaction(f).mapError(e => PermissionError(s"RBAC store failure: ${e.getMessage}", Some(e)))

  private def key(r: SealedResource): String = ResourceCodec[SealedResource].encode(r)

  /** The bound resources that the query's rows name first, each with the permissions that the row gives. */
  private def bound(c: Connection, sql: String, params: Any*)(perms: (SealedResource, ResultSet) => Set[PlatformPermission]) =
    Database.query(c, sql, params*)(rs =>
      ResourceCodec[SealedResource].decode(rs.getString(1)).fold(m => throw IllegalStateException(m), r => r -> perms(r, rs))
    )

  private val owner = (r: SealedResource, rs: ResultSet) => ownerPermissions(r, rs.getBoolean(2))
  private val role  = (_: SealedResource, rs: ResultSet) => RolePermissions.getOrElse(Permission(rs.getString(2)), Set.empty)

  private def grants(platform: Set[PlatformPermission], bindings: List[(SealedResource, Set[PlatformPermission])])(
      governance: PartialFunction[Resource, Set[PlatformPermission]]
  ): Grants = {
    case Platform          => platform
    case s: SealedResource => bindings.collect { case (b, ps) if matches(b, s) => ps }.flatten.toSet
    case r                 => governance.applyOrElse(r, _ => Set.empty)
  }

  private def grantsOf(realm: Realm, caller: ApiCaller): IO[PermissionError, Grants] = caller match
    case _: ApiCaller.Token.AdminToken => ZIO.succeed((_: Resource) => PlatformPermission.values.toSet)
    case ApiCaller.User(email, _) =>
      for
        org      <- ZIO.attempt(OrganizationId(realm.name.stripPrefix("organization-").toInt)).mapError(e => PermissionError(s"Unknown realm ${realm.name}", Some(e)))
        memberOf <- groups.findByMember(email, org)
        g <- tx { c =>
               val apps = Database
                 .query(c, "SELECT application FROM rbac_application_owners WHERE realm = ? AND (owner_email = ? OR owner_group = ANY(?))", realm.name, email, memberOf.map(_.id.toString).toArray)(_.getString(1))
                 .toSet
               val owned = bound(c, "SELECT resource, limited FROM rbac_ownerships WHERE realm = ? AND application = ANY(?)", realm.name, apps.toArray)(owner)
               val fromGroups = bound(c, "SELECT p.resource, p.role FROM rbac_application_group_permissions p JOIN rbac_application_group_members m ON m.realm = p.realm AND m.name = p.name WHERE p.realm = ? AND m.email = ?", realm.name, email)(role)
               grants(Set(PlatformTaasUser, PlatformApplicationsCreate, PlatformConnectionsRead), owned ++ fromGroups) {
                 case GovernanceApplication(a) if apps(a)            => GovernancePermissions
                 case GovernanceApplicationInstance(_, a) if apps(a) => GovernancePermissions
               }
             }
      yield g
    case t: ApiCaller.Token.ApplicationInstanceToken =>
      tx { c =>
        def instance(sql: String, param: String) = Database.query(c, sql, realm.name, param)(rs => (rs.getString(1), rs.getString(2))).headOption
        val platform = Set[PlatformPermission](PlatformTaasUser, PlatformConnectionsRead)
        // A token linked by addApplicationInstanceToken, else the instance the token names (a token made after the link was last rebuilt).
        instance("SELECT application, instance FROM rbac_tokens WHERE realm = ? AND token_id = ?", t.id.toString)
          .orElse(instance("SELECT application, instance FROM rbac_instances WHERE realm = ? AND instance = ?", t.applicationInstanceName))
          .fold(grants(platform, Nil)(PartialFunction.empty)) { (app, inst) =>
            val where = "WHERE realm = ? AND application = ? AND instance = ?"
            val owned = bound(c, s"SELECT resource, limited FROM rbac_ownerships $where", realm.name, app, inst)(owner)
            val roles = bound(c, s"SELECT resource, role FROM rbac_instance_roles $where", realm.name, app, inst)(role)
            grants(platform, owned ++ roles) {
              case GovernanceApplication(`app`)                => Set(GovernanceApplicationsEdit)
              case GovernanceApplicationInstance(`inst`, `app`) => Set(GovernanceEnvPermissionEdit)
            }
          }
      }

  def resolvePermissions[R <: Resource](realm: Realm, caller: ApiCaller, resources: Set[R]): IO[PermissionError, Map[R, Set[PlatformPermission]]] =
    grantsOf(realm, caller).map(g => resources.map(r => r -> g(r)).toMap)

  def resolvePermissions[R <: Resource](realm: Realm, caller: ApiCaller, resource: R): IO[PermissionError, Set[PlatformPermission]] =
    grantsOf(realm, caller).map(_(resource))

  private def deleteFrom(c: Connection, tables: List[String], where: String, params: Any*): Unit =
    tables.foreach(t => Database.update(c, s"DELETE FROM $t WHERE realm = ? AND $where", params*))

  private def addInstance(c: Connection, realm: Realm, application: String, instance: String): Unit =
    Database.update(c, "INSERT INTO rbac_instances VALUES (?, ?, ?) ON CONFLICT DO NOTHING", realm.name, application, instance)

  def deleteApplication(realm: Realm, name: ResourceName): IO[PermissionError, Unit] =
    tx(deleteFrom(_, "rbac_application_owners" :: InstanceTables, "application = ?", realm.name, name))

  def setApplicationOwner(realm: Realm, owner: Either[Email, Resource.Group], application: ResourceName): IO[PermissionError, Unit] =
    tx(c =>
      Database.update(
        c,
        "INSERT INTO rbac_application_owners VALUES (?, ?, ?, ?) ON CONFLICT (realm, application) DO UPDATE SET owner_email = EXCLUDED.owner_email, owner_group = EXCLUDED.owner_group",
        realm.name, application, owner.left.toOption, owner.toOption.map(_.id)
      )
    ).unit

  def deleteApplicationInstance(realm: Realm, application: ResourceName, instance: ResourceName): IO[PermissionError, Unit] =
    tx(deleteFrom(_, InstanceTables, "application = ? AND instance = ?", realm.name, application, instance))

  def removeApplicationOwnershipOnResources(realm: Realm, application: ResourceName, ownership: Map[GovernanceAppInstanceName, List[SealedResource]]): IO[PermissionError, Unit] =
    tx(c =>
      for (inst, rs) <- ownership; r <- rs do
        Database.update(c, "DELETE FROM rbac_ownerships WHERE realm = ? AND application = ? AND instance = ? AND resource = ?", realm.name, application, inst.name, key(r))
    )

  def addApplicationOwnershipOnResources(
      realm: Realm,
      application: ResourceName,
      ownership: Map[GovernanceAppInstanceName, List[SealedResource]],
      limitedOwnership: Set[SealedResource]
  ): IO[PermissionError, Unit] =
    tx(c =>
      for (inst, rs) <- ownership do
        addInstance(c, realm, application, inst.name)
        rs.foreach(r =>
          Database.update(
            c,
            "INSERT INTO rbac_ownerships VALUES (?, ?, ?, ?, ?) ON CONFLICT (realm, application, instance, resource) DO UPDATE SET limited = EXCLUDED.limited",
            realm.name, application, inst.name, key(r), limitedOwnership(r)
          )
        )
    )

  def addApplicationInstanceRoles(realm: Realm, application: String, applicationInstance: String, resource: SealedResource, roles: Set[RoleId]): IO[PermissionError, Unit] =
    tx { c =>
      addInstance(c, realm, application, applicationInstance)
      roles.foreach(r =>
        Database.update(c, "INSERT INTO rbac_instance_roles VALUES (?, ?, ?, ?, ?) ON CONFLICT DO NOTHING", realm.name, application, applicationInstance, key(resource), r.value)
      )
    }

  def removeApplicationInstanceRoles(realm: Realm, application: String, applicationInstance: String, resource: SealedResource, roles: Set[RoleId]): IO[PermissionError, Unit] =
    tx(c =>
      roles.foreach(r =>
        deleteFrom(c, List("rbac_instance_roles"), "application = ? AND instance = ? AND resource = ? AND role = ?", realm.name, application, applicationInstance, key(resource), r.value)
      )
    )

  def addApplicationInstanceToken(realm: Realm, application: String, applicationInstance: String, tokenId: String): IO[PermissionError, Unit] =
    tx(c =>
      Database.update(
        c,
        "INSERT INTO rbac_tokens VALUES (?, ?, ?, ?) ON CONFLICT (realm, token_id) DO UPDATE SET application = EXCLUDED.application, instance = EXCLUDED.instance",
        realm.name, tokenId, application, applicationInstance
      )
    ).unit

  def removeApplicationPublicToken(realm: Realm, tokenId: String): IO[PermissionError, Unit] =
    tx(deleteFrom(_, List("rbac_tokens"), "token_id = ?", realm.name, tokenId))

  /** Removes the bindings of application instances held on the resources of the cluster whose id is `env`. */
  def deleteApplicationEnv(realm: Realm, env: String): IO[PermissionError, Unit] =
    tx(c =>
      for
        t <- List("rbac_ownerships", "rbac_instance_roles")
        k <- Database.query(c, s"SELECT DISTINCT resource FROM $t WHERE realm = ?", realm.name)(_.getString(1))
        if ResourceCodec[SealedResource].decode(k).exists(r => scope(r)._2 == env)
      do deleteFrom(c, List(t), "resource = ?", realm.name, k)
    )

  def setApplicationGroup(
      realm: Realm,
      name: ResourceName,
      permissions: Map[GovernanceApplicationInstance, Map[SealedResource, Set[Permission]]],
      members: Set[Email]
  ): IO[PermissionError, Unit] =
    tx { c =>
      deleteFrom(c, GroupTables, "name = ?", realm.name, name)
      for (r, ps) <- permissions.values.flatten; p <- ps do
        Database.update(c, "INSERT INTO rbac_application_group_permissions VALUES (?, ?, ?, ?) ON CONFLICT DO NOTHING", realm.name, name, key(r), p.value)
      members.foreach(m => Database.update(c, "INSERT INTO rbac_application_group_members VALUES (?, ?, ?)", realm.name, name, m))
    }

  def deleteApplicationGroup(realm: Realm, name: ResourceName): IO[PermissionError, Unit] =
    tx(deleteFrom(_, GroupTables, "name = ?", realm.name, name))

object PlatformPermissionServiceLive:
  private val InstanceTables = List("rbac_instances", "rbac_ownerships", "rbac_instance_roles", "rbac_tokens")
  private val GroupTables    = List("rbac_application_group_permissions", "rbac_application_group_members")

  private val GovernancePermissions: Set[PlatformPermission] = Set(GovernanceApplicationsEdit, GovernanceEnvPermissionEdit)
  private val TopicRead: Set[PlatformPermission]              = Set(KafkaTopicsConfigRead, KafkaTopicsDescribe)

  /** The permissions that each builtin role (and so each application-group permission) gives on its resource. */
  val RolePermissions: Map[Permission, Set[PlatformPermission]] = Map(
    BuiltinRole.TopicConsume.id           -> TopicRead,
    BuiltinRole.TopicProduce.id           -> TopicRead,
    BuiltinRole.TopicViewConfig.id        -> TopicRead,
    BuiltinRole.SubjectView.id            -> Set(KafkaSubjectsRead),
    BuiltinRole.KafkaConnectViewConfig.id -> Set(KafkaConnectsConfigView),
    BuiltinRole.KafkaConnectEditConfig.id -> Set(KafkaConnectsConfigView, KafkaConnectsConfigEdit)
  )

  /** Full ownership gives every permission of the resource's kind; LIMITED ownership only the read-only ones. */
  private def ownerPermissions(r: SealedResource, limited: Boolean): Set[PlatformPermission] =
    val (full, read): (Set[PlatformPermission], Set[PlatformPermission]) = r match
      case _: Topic         => (TopicRead ++ Set(KafkaTopicsConfigEdit, KafkaTopicsCreate, KafkaTopicsDelete, KafkaTopicsEmpty), TopicRead)
      case _: Subject       => (Set(KafkaSubjectsCompatibilityEdit, KafkaSubjectsEdit, KafkaSubjectsDelete, KafkaSubjectsRead), Set(KafkaSubjectsRead))
      case _: KafkaConnect  => (Set(KafkaConnectsConfigView, KafkaConnectsConfigEdit, KafkaConnectsCreate, KafkaConnectsDelete), Set(KafkaConnectsConfigView))
      case _: ConsumerGroup => (Set.empty, Set.empty)
    if limited then read else full

  /** The kind with its cluster (and Connect cluster), and the name or pattern. */
  private def scope(r: SealedResource): (String, String, String) = r match
    case Topic(n, c)                                          => ("topic", c.getOrElse(""), n)
    case Subject(n, c)                                        => ("subject", c.getOrElse(""), n)
    case ConsumerGroup(n, c)                                  => ("consumer-group", c.getOrElse(""), n)
    case KafkaConnect(ClusterIdAndConnectId(c, connect), n) => (s"connect:$connect", c, n)

  /** A bound resource covers an asked one of its kind and cluster whose name it equals, or starts with when it is "prefix*". */
  private def matches(bound: SealedResource, asked: SealedResource): Boolean =
    val ((bk, bc, pattern), (ak, ac, name)) = (scope(bound), scope(asked))
    bk == ak && bc == ac && (pattern == name || pattern.endsWith("*") && name.startsWith(pattern.dropRight(1)))
