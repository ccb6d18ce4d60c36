/*
 * Serves application instance permissions as versioned HTTP endpoints for list, get, delete,
 * upsert and dry-run upsert. Each logic function takes the ApiCaller first and the request input
 * second, gets ApplicationInstancePermissionService from the ZIO environment and hands the call to
 * it. Listing turns three optional query parameters into a Filter, and returned permissions are
 * converted to spec-and-metadata form. The endpoint builder at the end links these functions to
 * the ApplicationInstancePermission kind and requires PlatformTaasUser.
 */
package io.alrelin.selfserve.api

import io.alrelin.admin.api.common.ResourceKind
import io.alrelin.admin.api.common.{ApiV2Endpoints, ErrorInfo, Version}
import io.alrelin.admin.api.common.ConsoleErrorInfoEncoder.consoleErrorInfoEncoder
import io.alrelin.admin.api.common.ErrorInfoEncoder.ZIOErrInfoOps
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.selfserve.Resource
import io.alrelin.core.domain.selfserve._
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.core.service.platform.PlatformPermission
import io.alrelin.selfserve.ApplicationInstancePermissionService
import sttp.tapir._
import zio.ZIO

object ApplicationInstancePermissions {

  /**
   * Holds the three optional list query parameters, and its field order is what listTapirInput
   * relies on. Filter(None, None, None) is the value given to listExtra.
   */
  final case class Filter(filterByApplication: Option[ResourceName], filterByApplicationInstance: Option[ResourceName], filterByGrantedTo: Option[ResourceName])

  /**
   * The service's list takes grantedTo first and application last, the reverse of Filter's field
   * order, so the arguments are passed explicitly by field.
   */
  private def listApplicationInstancePermissionLogic(apiCaller: ApiCaller)(filter: Filter) = {
    ZIO
      .serviceWithZIO[ApplicationInstancePermissionService](
        _.list(apiCaller, filter.filterByGrantedTo, filter.filterByApplicationInstance, filter.filterByApplication)
      )
      .map(_.map(_.toSpecAndMetadata))
  }

  /**
   * The inner map converts each permission found by findByName into spec-and-metadata form, and
   * errorInfo maps service errors for the response.
   */
  private def getApplicationInstancePermissionLogic(apiCaller: ApiCaller)(name: ResourceName) = {
    ZIO
      .serviceWithZIO[ApplicationInstancePermissionService](_.findByName(apiCaller, name))
      .map(_.map(_.toSpecAndMetadata))
      .errorInfo
  }

  /**
   * Passes the name straight to the service's delete and returns its result, with errors mapped by
   * errorInfo.
   */
  private def deleteApplicationInstancePermissionLogic(apiCaller: ApiCaller)(name: ResourceName) = {
    ZIO
      .serviceWithZIO[ApplicationInstancePermissionService](_.delete(apiCaller, name))
      .errorInfo
  }

  /**
   * Builds the domain permission from metadata and spec with fromSpecAndMetadata before upserting.
   * The declared type fixes the error channel to ErrorInfo.
   */
  private def upsertApplicationInstancePermissionLogic(
      apiCaller: ApiCaller
  )(appInstancePermissionMetadata: ApplicationInstancePermissionMetadata, appInstancePermissionSpec: ApplicationInstancePermissionSpec): ZIO[ApplicationInstancePermissionService, ErrorInfo, UpsertResult] = {
    ZIO
      .serviceWithZIO[ApplicationInstancePermissionService](
        _.upsert(apiCaller, ApplicationInstancePermission.fromSpecAndMetadata(appInstancePermissionMetadata, appInstancePermissionSpec))
      )
      .errorInfo
  }

  /**
   * Builds the same permission as upsert but calls dryUpsert, and returns the same UpsertResult
   * type.
   */
  private def dryApplyKindLogic(
      apiCaller: ApiCaller
  )(appInstancePermissionMetadata: ApplicationInstancePermissionMetadata, appInstancePermissionSpec: ApplicationInstancePermissionSpec): ZIO[ApplicationInstancePermissionService, ErrorInfo, UpsertResult] = {
    ZIO
      .serviceWithZIO[ApplicationInstancePermissionService](
        _.dryUpsert(apiCaller, ApplicationInstancePermission.fromSpecAndMetadata(appInstancePermissionMetadata, appInstancePermissionSpec))
      )
      .errorInfo
  }

  /**
   * mapTo[Filter] fills Filter's fields by position, so these three queries must stay in the same
   * order as Filter's fields: application, instance, grantedTo.
   */
  private val listTapirInput = (query[Option[ResourceName]]("filterByApplication")
    .description("Filter by application") / query[Option[ResourceName]]("filterByApplicationInstance")
    .description("Filter by application instance") / query[Option[ResourceName]]("filterByGrantedTo").description("Filter by granted to"))
    .mapTo[Filter]

  /**
   * The metadata and spec arguments are fixed values of each type, built with ResourceName.unsafe.
   * serverLogic takes the five functions in get, list, delete, upsert, dry-run order, each curried
   * with ApiCaller first.
   */
  val endpoints = ApiV2Endpoints
    .kind(ResourceKind.ApplicationInstancePermission)
    .version(Version.V1)
    .metadata[ApplicationInstancePermissionMetadata](ApplicationInstancePermissionMetadata(ResourceName.unsafe("test"), ResourceName.unsafe("test"), ResourceName.unsafe("test")))
    .spec[ApplicationInstancePermissionSpec](ApplicationInstancePermissionSpec(Resource(ResourceType.Topic, "test", ResourcePatternType.Literal, None), ResourcePermission.Read, ResourceName.unsafe("test")))
    .requirePermissions(Set(PlatformPermission.PlatformTaasUser))
    .listExtra[Filter](listTapirInput, Filter(None, None, None))
    .serverLogic(
      getApplicationInstancePermissionLogic,
      listApplicationInstancePermissionLogic,
      deleteApplicationInstancePermissionLogic,
      upsertApplicationInstancePermissionLogic,
      dryApplyKindLogic
    )
}
