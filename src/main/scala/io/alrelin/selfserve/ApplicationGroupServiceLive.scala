/*
 * Manages application groups on top of the group, user, instance, cluster and audit-log
 * repositories, and mirrors each group's members and resource permissions into the platform
 * permission service. Reads check that the caller may edit the group's application, or filter the
 * results down to such applications. Writes follow a fixed order: build the permission plan first,
 * which resolves each referenced instance to its Kafka cluster and checks the Connect slugs, then
 * store the group, then push the plan and member list to the permission service. Upsert and delete
 * are wrapped in audit-log calls.
 */
package io.alrelin.selfserve

import cats.implicits.*
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.admin.domain.models.User
import io.alrelin.admin.repository.*
import io.alrelin.admin.repository.ApplicationGroupRepository.Error.WrongApplicationError
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.cluster.EncryptedKafkaCluster
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.selfserve.ApplicationGroup
import io.alrelin.core.domain.selfserve.ApplicationGroup.ApplicationResourcePermission
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.core.model.Permission
import io.alrelin.core.service.platform.Resource.GovernanceApplication
import io.alrelin.core.service.platform.codecs.given
import io.alrelin.core.service.platform.{PlatformPermissionService, PlatformPermission, Resource as RbacResource}
import io.alrelin.selfserve.ApplicationGroupService.Error
import io.alrelin.core.v3.domain.Realm
import zio.*
import zio.interop.catz.*

class ApplicationGroupServiceLive(
    groups: ApplicationGroupRepository,
    users: UserRepository,
    instances: ApplicationInstanceRepository,
    permissions: PlatformPermissionService,
    clusters: KafkaClusterRepository,
    auditLogs: AuditLogEventRepository
) extends ApplicationGroupService:

  /**
   * Nothing happens when no user has this email, because the foreach runs over an Option. Groups
   * are always resolved in the default organization, whoever calls.
   */
  override def synchronizeExternalGroups(userMail: String, externalGroups: List[String]): IO[Throwable, Unit] = {

    for {
      _         <- ZIO.logDebug(s"Synchronize application-group from external ${externalGroups.mkString(",")}")
      maybeUser <- users.findByEmail(userMail)
      _         <- ZIO.foreach(maybeUser) { user =>
             addUserToRelatedGroups(OrganizationId.defaultOrg, user, externalGroups)
           } // Ignore non-existent user
    } yield ()
  }

  /**
   * A user joins every group linked to one of the given external groups where isMember is false.
   * The user leaves a group they hold through external groups once none of that group's external
   * groups are in the list. Example: the list is [a], group G links [b] and holds the user from an
   * external group, so the user is removed from G.
   */
  private def addUserToRelatedGroups(organizationId: OrganizationId, user: User, externalGroups: List[String]) = {
    for {
      relatedGroups             <- groups.findByExternalGroups(externalGroups)
      currentRelatedUserGroups  <- groups.findByUser(user.email)
      groupsToAdd                = relatedGroups.filter(!_.isMember(user.email)).map { group =>
                                     group.copy(membersFromExternalGroups =
                                       group.membersFromExternalGroups + user.email
                                     )
                                   }
      groupsToRemove             = currentRelatedUserGroups
                                     .filter { group =>
                                       group.isFromExternalGroup(user.email) &&
                                       externalGroups.toSet.intersect(group.externalGroups.toSet).isEmpty
                                     }
                                     .map { group =>
                                       group.copy(membersFromExternalGroups = group.membersFromExternalGroups - user.email)
                                     } // user is a indirect member but no external group matching
      _                         <- ZIO.logDebug(s"Synchronize application-group: current related groups ${currentRelatedUserGroups
                     .mkString(",")}")
      _                         <- ZIO.logDebug(s"Synchronize application-group: group to remove ${groupsToRemove.mkString(",")}")
      _                         <- ZIO.logDebug(s"Synchronize application-group: group to add ${groupsToAdd.mkString(",")}")
      // The plan is built before the upsert, so a missing instance, cluster or Connect slug fails
      // before the group is written. Groups are processed one after another, and the first failure
      // stops the loop; groups already handled keep their changes.
      _                         <-
        ZIO
          .foreachDiscard(groupsToAdd ++ groupsToRemove) { group =>
            for {
              permissionPlan <- generatePermissionPlan(organizationId, group)
              res            <- groups.upsert(group)
              _              <- updatePermission(organizationId, group, permissionPlan)
            } yield res
          }
    } yield ()
  }

  /**
   * A missing group returns None without any access check. An existing group is returned only if
   * the caller may edit its application.
   */
  override def findByName(apiCaller: ApiCaller, name: ResourceName): IO[Error.AccessForbidden, Option[ApplicationGroup]] =
    for {
      group <- groups.findByName(name)
      _     <- group.traverse(g => checkAccess(apiCaller, g.appName, g.name))
    } yield group

  /**
   * Groups are fetched first and then cut down to the applications the caller may edit. An
   * application-instance token therefore sees at most one application's groups.
   */
  override def list(apiCaller: ApiCaller, forApplication: Option[ResourceName]): IO[Error.AccessForbidden, List[ApplicationGroup]] =
    for {
      result         <- groups.list(forApplication)
      ownedApps      <- filterOwnedApplication(apiCaller, result.map(_.appName).toSet)
      filteredResult  = result.filter(group => ownedApps.contains(group.appName))
    } yield filteredResult

  /**
   * findByName runs first, so AccessForbidden stops the call before anything is deleted. The
   * permission cleanup runs whatever the repository returns, and its failures become defects
   * through orDie.
   */
  override def delete(apiCaller: ApiCaller, name: ResourceName): IO[Error.AccessForbidden, Boolean] =
    for
      result <- AuditLogEventRepository.logDelete(auditLogs)(apiCaller, name)(
                  findByName(apiCaller, name) *> groups.delete(name)
                )
      _      <- permissions.deleteApplicationGroup(Realm.fromOrganizationId(apiCaller.organizationId), name).orDie
    yield result

  override def upsert(
      apiCaller: ApiCaller,
      resource: ApplicationGroup,
      dryRun: Boolean
  ): IO[ApplicationGroupRepository.Error | Error, UpsertResult] =
    // The audit log receives the stored group and the new one. checkAccess covers the new
    // resource's application, and findByName covers the stored group's application, so moving a
    // group to another application needs edit rights on both. A dry run calls only dryUpsert and
    // leaves permissions untouched.
    AuditLogEventRepository.logUpsert(auditLogs)(apiCaller, resource.name)(
      groups.findByName(resource.name),
      Some(resource),
      dryRun,
      None,
      None
    )(
      for
        _      <- checkAccess(apiCaller, resource.appName, resource.name)
        _      <- findByName(apiCaller, resource.name)
        result <- if (dryRun) groups.dryUpsert(resource)
                  else
                    for {
                      permissionPlan <- generatePermissionPlan(apiCaller.organizationId, resource)
                      res            <- groups.upsert(resource)
                      _              <- updatePermission(apiCaller.organizationId, resource, permissionPlan)
                    } yield res
      yield result
    )

  /**
   * Each distinct instance is looked up once. For example, permissions on i1, i1 and i2 cause two
   * lookups. The first instance or cluster that cannot be found fails the plan with
   * WrongApplicationError.
   */
  private def generatePermissionPlan(
      organizationId: OrganizationId,
      resource: ApplicationGroup
  ): IO[ApplicationGroupRepository.Error | Error, Map[RbacResource.GovernanceApplicationInstance, Map[RbacResource.SealedResource, Set[Permission]]]] =
    for
      clusterByInstances   <- resource.permissions
                                .map(_.appInstance)
                                .toSet
                                .toList
                                .traverse(appInstance => getInstanceCluster(organizationId, appInstance))
                                .map(_.toMap)
      // Only permissions that name a Connect cluster add an (instance, slug) pair.
      connectByAppInstance  = resource.permissions.toSet.flatMap { p =>
                               p.connectCluster.map(c => p.appInstance -> c)
                             }
      // Only the first permission whose Connect slug is absent from its instance's cluster is
      // reported. Every instance is a key of clusterByInstances by now, so the lookup cannot
      // miss.
      _                    <- ZIO.foreach(connectByAppInstance.find { case (appInstance, connectCluster) =>
             clusterByInstances(appInstance).kafkaConnects.find(_.slug == connectCluster).isEmpty
           })(connectCluster => ZIO.fail(Error.KafkaConnectNotFound(connectCluster._2)))
    yield {
      // The mapping is built only after the slug check, so the Connect lookup in
      // permissionToRbacResource finds a slug that has already been checked against the cluster.
      getPermissionsByInstances(resource, clusterByInstances)
    }

  /**
   * This passes the plan and the group's full member list to the permission service under the
   * organization's realm. Failures become defects through orDie, so they never appear in the error
   * channel.
   */
  private def updatePermission(
      organizationId: OrganizationId,
      resource: ApplicationGroup,
      permissionsMap: Map[RbacResource.GovernanceApplicationInstance, Map[RbacResource.SealedResource, Set[Permission]]]
  ) = {
    permissions
      .setApplicationGroup(Realm.fromOrganizationId(organizationId), resource.name, permissionsMap, resource.allMembers)
      .orDie
  }

  /**
   * Permissions are grouped by instance, then by the resource they map to, and the permission sets
   * of each resource are merged. Example: two TOPIC entries for the same topic on one instance,
   * with {Read} and {Write}, give one resource mapped to {Read, Write}. Each instance key also
   * carries the group's application.
   */
  private def getPermissionsByInstances(
      group: ApplicationGroup,
      clusterByInstances: Map[ResourceName, EncryptedKafkaCluster]
  ): Map[RbacResource.GovernanceApplicationInstance, Map[RbacResource.SealedResource, Set[Permission]]] = {
    group.permissions
      .groupBy(_.appInstance)
      .view
      .map { case (appInstanceName, permissions) =>
        val permissionsByResource = permissions
          .groupBy(p => permissionToRbacResource(clusterByInstances, p))
          .view
          .mapValues(_.toSet.flatMap(_.permissions))
          .toMap
        RbacResource.GovernanceApplicationInstance(
          appInstanceName,
          group.appName
        ) -> permissionsByResource
      }
      .toMap
  }

  /**
   * A missing instance and a missing cluster both fail with the same WrongApplicationError, so
   * callers cannot tell them apart.
   */
  private def getInstanceCluster(
      organizationId: OrganizationId,
      name: ResourceName
  ): IO[WrongApplicationError, (ResourceName, EncryptedKafkaCluster)] =
    for {
      instance <- instances.findByName(organizationId, name).someOrFail(WrongApplicationError())
      cluster  <- clusters.findByClusterSlug(organizationId, instance.cluster).someOrFail(WrongApplicationError())
    } yield name -> cluster

  /**
   * Every appInstance must be a key of clusterByInstances, since Map.apply throws otherwise.
   * Topics, consumer groups and subjects are scoped by the id of the instance's cluster.
   */
  private def permissionToRbacResource(
      clusterByInstances: Map[ResourceName, EncryptedKafkaCluster],
      permission: ApplicationResourcePermission
  ): RbacResource.SealedResource =
    permission.resourceType match
      case ApplicationGroup.ResourceType.TOPIC          =>
        RbacResource.Topic(permission.resourceName, Some(clusterByInstances(permission.appInstance).id.toString))
      case ApplicationGroup.ResourceType.CONSUMER_GROUP =>
        RbacResource
          .ConsumerGroup(permission.resourceName, Some(clusterByInstances(permission.appInstance).id.toString))
      case ApplicationGroup.ResourceType.SUBJECT        =>
        RbacResource.Subject(permission.resourceName, Some(clusterByInstances(permission.appInstance).id.toString))
      // The Connect id is taken from the instance's cluster entry whose slug equals the
      // permission's connectCluster.
      case ApplicationGroup.ResourceType.CONNECTOR      =>
        RbacResource.KafkaConnect(
          RbacResource.KafkaConnectNamespace.ClusterIdAndConnectId(
            clusterByInstances(permission.appInstance).id.toString,
            clusterByInstances(permission.appInstance).kafkaConnects
              .find(_.slug == permission.connectCluster.get)
              .get
              .id
          ),
          permission.resourceName
        )

  /**
   * A user needs GovernanceApplicationsEdit on the application. An application-instance token
   * passes only when its instance exists and belongs to the application. An admin token always
   * passes. Permission-service errors become defects through orDie.
   */
  private def checkAccess(
      apiCaller: ApiCaller,
      application: ResourceName,
      group: ResourceName
  ): IO[Error.AccessForbidden, Unit] =
    apiCaller match
      case user: ApiCaller.User                            =>
        permissions
          .resolvePermissions(Realm.fromOrganizationId(user.organizationId), user, GovernanceApplication(application))
          .orDie
          .flatMap { perms =>
            val grantAccess = perms.contains(PlatformPermission.GovernanceApplicationsEdit)
            ZIO.fail(new Error.AccessForbidden(application, group)).unless(grantAccess).unit
          }
      case token: ApiCaller.Token.ApplicationInstanceToken =>
        instances
          .findByName(token.organizationId, token.applicationInstanceName)
          .map(_.exists(_.application == application))
          .flatMap(grantAccess => ZIO.fail(new Error.AccessForbidden(application, group)).unless(grantAccess).unit)
      case _: ApiCaller.Token.AdminToken                   => ZIO.unit

  /**
   * An admin token keeps every application. An instance token keeps only its own instance's
   * application, and only if that application is in the set. Any other caller has all applications
   * resolved in one call. Example: for {a, b} with edit rights on a only, the result is {a}.
   */
  private def filterOwnedApplication(
      apiCaller: ApiCaller,
      applications: Set[ResourceName]
  ): IO[Error.AccessForbidden, Set[ResourceName]] =
    apiCaller match
      case _: ApiCaller.Token.AdminToken                   => ZIO.succeed(applications)
      case token: ApiCaller.Token.ApplicationInstanceToken =>
        for result <- instances.findByName(token.organizationId, token.applicationInstanceName)
        yield result match {
          case Some(app) if applications.contains(app.application) => Set(app.application)
          case _                                                   => Set.empty
        }
      case _                                               =>
        val resources = applications.map(RbacResource.GovernanceApplication.apply)
        permissions
          .resolvePermissions(Realm.fromOrganizationId(apiCaller.organizationId), apiCaller, resources)
          .orDie
          .map { result =>
            result.view
              .filter { case (_, perms) => perms.contains(PlatformPermission.GovernanceApplicationsEdit) }
              .map { case (RbacResource.GovernanceApplication(app), _) => ResourceName.unsafe(app) }
              .toSet
          }
