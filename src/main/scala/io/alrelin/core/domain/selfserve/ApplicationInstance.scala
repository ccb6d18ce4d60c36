package io.alrelin.core.domain.selfserve

import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.ResourceName
import io.circe.Codec
import sttp.tapir.Schema

/**
 * An instance of an application on one cluster (e.g. its prod environment): the resources it owns, the topic
 * policies its topics follow and the service account its ACLs are given to.
 */
final case class ApplicationInstance(
    name: ResourceName,
    application: ResourceName,
    cluster: ClusterSlug,
    topicPolicyRefs: Set[ResourceName],
    resources: Set[ResourceWithOwnership],
    serviceAccount: Option[String]
):
  def toRequest(clusterId: ClusterId): ApplicationInstanceRequest =
    ApplicationInstanceRequest(name, application, clusterId, topicPolicyRefs, resources, serviceAccount)

  /** Empty sets are written as absent fields. */
  def toSpecAndMetadata: (ApplicationInstanceMetadata, ApplicationInstanceSpec) =
    (
      ApplicationInstanceMetadata(name, application),
      ApplicationInstanceSpec(
        cluster,
        Option.when(topicPolicyRefs.nonEmpty)(topicPolicyRefs),
        Option.when(resources.nonEmpty)(resources),
        serviceAccount
      )
    )

object ApplicationInstance:
  /** Absent sets are empty. */
  def fromSpecAndMetadata(metadata: ApplicationInstanceMetadata, spec: ApplicationInstanceSpec): ApplicationInstance =
    ApplicationInstance(
      metadata.name,
      metadata.application,
      spec.cluster,
      spec.topicPolicyRefs.getOrElse(Set.empty),
      spec.resources.getOrElse(Set.empty),
      spec.serviceAccount
    )

final case class ApplicationInstanceMetadata(name: ResourceName, application: ResourceName) derives Codec.AsObject, Schema

final case class ApplicationInstanceSpec(
    cluster: ClusterSlug,
    topicPolicyRefs: Option[Set[ResourceName]],
    resources: Option[Set[ResourceWithOwnership]],
    serviceAccount: Option[String]
) derives Codec.AsObject,
      Schema

/** What the application instance repository stores: the instance, on the cluster given by its id. */
final case class ApplicationInstanceRequest(
    name: ResourceName,
    application: ResourceName,
    clusterId: ClusterId,
    topicPolicyRefs: Set[ResourceName],
    resources: Set[ResourceWithOwnership],
    serviceAccount: Option[String]
)

/**
 * A permission that the application instance `appInstance` (of `application`), owner of `resource`, grants to the
 * application instance `grantedTo`.
 */
final case class ApplicationInstancePermission(
    name: ResourceName,
    application: ResourceName,
    appInstance: ResourceName,
    resource: Resource,
    permission: ResourcePermission,
    grantedTo: ResourceName
):
  def toRequest(clusterId: ClusterId, organizationId: OrganizationId): ApplicationInstancePermissionRequest =
    ApplicationInstancePermissionRequest(organizationId, clusterId, name, application, appInstance, resource, permission, grantedTo)

  def toSpecAndMetadata: (ApplicationInstancePermissionMetadata, ApplicationInstancePermissionSpec) =
    (
      ApplicationInstancePermissionMetadata(name, application, appInstance),
      ApplicationInstancePermissionSpec(resource, permission, grantedTo)
    )

object ApplicationInstancePermission:
  def fromSpecAndMetadata(
      metadata: ApplicationInstancePermissionMetadata,
      spec: ApplicationInstancePermissionSpec
  ): ApplicationInstancePermission =
    ApplicationInstancePermission(metadata.name, metadata.application, metadata.appInstance, spec.resource, spec.permission, spec.grantedTo)

final case class ApplicationInstancePermissionMetadata(name: ResourceName, application: ResourceName, appInstance: ResourceName)
    derives Codec.AsObject,
      Schema

final case class ApplicationInstancePermissionSpec(resource: Resource, permission: ResourcePermission, grantedTo: ResourceName)
    derives Codec.AsObject,
      Schema

/** What the application instance permission repository stores. */
final case class ApplicationInstancePermissionRequest(
    organizationId: OrganizationId,
    clusterId: ClusterId,
    name: ResourceName,
    application: ResourceName,
    appInstance: ResourceName,
    resource: Resource,
    permission: ResourcePermission,
    grantedTo: ResourceName
)
