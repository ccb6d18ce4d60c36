/*
 * Defines the v1 HTTP endpoints for application instance resources and connects them to
 * ApplicationInstanceService. One builder chain in ApplicationInstances sets the resource kind, a
 * fixed sample metadata and spec, the PlatformTaasUser permission and an optional list filter. It
 * then hands over five handlers: get, list, delete, upsert and dry upsert. Each handler takes the
 * service from the ZIO environment and converts between the domain ApplicationInstance and the
 * (metadata, spec) pair the API carries.
 */
package io.alrelin.selfserve.api

import io.alrelin.admin.api.common.{ApiV2Endpoints, ErrorInfo, ResourceKind, Version}
import io.alrelin.admin.api.common.ConsoleErrorInfoEncoder.consoleErrorInfoEncoder
import io.alrelin.admin.api.common.ErrorInfoEncoder.ZIOErrInfoOps
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.selfserve.{ApplicationInstance, ApplicationInstanceMetadata, ApplicationInstanceSpec, ResourcePatternType, ResourceType, ResourceWithOwnership}
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.core.service.platform.PlatformPermission.PlatformTaasUser
import io.alrelin.selfserve.ApplicationInstanceService
import zio.{URIO, ZIO}

object ApplicationInstances {
  import Version._

  /**
   * serverLogic takes its handlers by position, so get, list, delete, upsert and dry upsert must
   * stay in this order. Each handler receives the ApiCaller first and forwards it to the service.
   */
  val endpoints = {
    // The `application` query parameter is optional and defaults to None. For example,
    // `?application=my-app` reaches the list handler as Some(my-app), and no parameter gives None.
    ApiV2Endpoints
      .kind[ApplicationInstanceMetadata, ApplicationInstanceSpec](ResourceKind.ApplicationInstance)
      .version(Version.V1)
      .metadata(ApplicationInstanceMetadata(ResourceName.unsafe("my-app-instance-prod"), ResourceName.unsafe("my-app")))
      .spec(
        ApplicationInstanceSpec(ClusterSlug("prod-cluster"),
          Some(Set(ResourceName("my-topic-policy"))),
          Some(Set(
            ResourceWithOwnership(ResourceType.Topic, "my-topic", ResourcePatternType.Literal, None, None),
            ResourceWithOwnership(ResourceType.ConsumerGroup, "my-consumer-group", ResourcePatternType.Literal, None, None)
          )),
          Option("my-service-account")
        )
      )
      .requirePermissions(Set(PlatformTaasUser))
      .listExtra(sttp.tapir.query[Option[ResourceName]]("application").description("Filter by application name"), None)
      .serverLogic[ApplicationInstanceService](
        apiCaller => (name: ResourceName) => getApplicationInstanceLogic(apiCaller)(name),
        apiCaller => (applicationFilter: Option[ResourceName]) => listApplicationInstanceLogic(apiCaller)(applicationFilter),
        apiCaller => (name: ResourceName) => deleteApplicationInstanceLogic(apiCaller)(name),
        apiCaller => (appInstanceMetadata, appInstanceSpec) => upsertApplicationInstanceLogic(apiCaller)(appInstanceMetadata, appInstanceSpec),
        apiCaller => (appInstanceMetadata, appInstanceSpec) => dryUpsertApplicationInstanceLogic(apiCaller)(appInstanceMetadata, appInstanceSpec)
      )
  }

  /**
   * Outer map works on the effect and inner map on the Option, so an absent instance stays None.
   * errorInfo turns the service failure into ErrorInfo.
   */
  private def getApplicationInstanceLogic(apiCaller: ApiCaller)(name: ResourceName): ZIO[ApplicationInstanceService, ErrorInfo, Option[(ApplicationInstanceMetadata, ApplicationInstanceSpec)]] =
    ZIO.serviceWithZIO[ApplicationInstanceService](_.findByName(apiCaller, name))
      .map(_.map(_.toSpecAndMetadata))
      .errorInfo

  /**
   * Has no errorInfo step: the URIO result type requires the service's list to have no error
   * channel.
   */
  private def listApplicationInstanceLogic(apiCaller: ApiCaller)(applicationFilter: Option[ResourceName]): URIO[ApplicationInstanceService, List[(ApplicationInstanceMetadata, ApplicationInstanceSpec)]] =
    ZIO.serviceWithZIO[ApplicationInstanceService](_.list(apiCaller, applicationFilter)
      .map(_.map(_.toSpecAndMetadata)))

  /**
   * Yields the service's Boolean unchanged, with failures converted to ErrorInfo.
   */
  private def deleteApplicationInstanceLogic(apiCaller: ApiCaller)(name: ResourceName): ZIO[ApplicationInstanceService, ErrorInfo, Boolean] =
    ZIO.serviceWithZIO[ApplicationInstanceService](_.delete(apiCaller, name))
      .errorInfo

  /**
   * Rebuilds the domain ApplicationInstance from the submitted metadata and spec before passing it
   * to the service.
   */
  private def upsertApplicationInstanceLogic(apiCaller: ApiCaller)(appInstanceMetadata: ApplicationInstanceMetadata, appInstanceSpec: ApplicationInstanceSpec): ZIO[ApplicationInstanceService, ErrorInfo, UpsertResult] =
    ZIO.serviceWithZIO[ApplicationInstanceService](_.upsert(apiCaller, ApplicationInstance.fromSpecAndMetadata(appInstanceMetadata, appInstanceSpec)))
      .errorInfo

  /**
   * Builds the instance exactly as in upsert but calls dryUpsert, so both return an UpsertResult
   * for the same input.
   */
  private def dryUpsertApplicationInstanceLogic(apiCaller: ApiCaller)(appInstanceMetadata: ApplicationInstanceMetadata, appInstanceSpec: ApplicationInstanceSpec): ZIO[ApplicationInstanceService, ErrorInfo, UpsertResult] =
    ZIO.serviceWithZIO[ApplicationInstanceService](_.dryUpsert(apiCaller, ApplicationInstance.fromSpecAndMetadata(appInstanceMetadata, appInstanceSpec)))
      .errorInfo
}
