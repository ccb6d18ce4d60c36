/*
 * Exposes the application resource through the shared v2 endpoint builder. Each private logic
 * function takes the caller first, then the request inputs. It fetches ApplicationService from the
 * ZIO environment and maps service failures to ErrorInfo with errorInfo. Stored Applications are
 * turned into (metadata, spec) pairs on the way out, and built back from them on the way in. The
 * endpoints value fixes kind, version, sample values and permission, then passes the five
 * functions in a fixed order.
 */
package io.alrelin.selfserve.api

import io.alrelin.admin.api.common.*
import io.alrelin.admin.api.common.Version.V1
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.selfserve.{Application, ApplicationMetadata, ApplicationSpec}
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.core.service.platform.PlatformPermission
import io.alrelin.selfserve.ApplicationService
import io.alrelin.devtools.api.common.LanguageExtensions.mapC
import zio.{URIO, ZIO}

object Applications:

  /**
   * Server logic for endpoint GET 'application'
   * Returns None if the resource does not exist
   */
  private def getApplicationLogic(apiCaller: ApiCaller)(name: ResourceName): ZIO[ApplicationService, ErrorInfo, Option[(ApplicationMetadata, ApplicationSpec)]] =
    // A missing name stays None through both maps, so only service failures reach the error
    // channel.
    ZIO
      .serviceWithZIO[ApplicationService](_.findByName(apiCaller, name))
      .errorInfo
      .map(opt => opt.map(_.toSpecAndMetadata))

  /**
   * Server logic for endpoint LIST 'application'
   */
  private def listApplicationLogic(apiCaller: ApiCaller): URIO[ApplicationService, List[(ApplicationMetadata, ApplicationSpec)]] =
    // The result type has no error channel, so no errorInfo step is applied; mapC converts each
    // listed Application into its pair.
    ZIO.serviceWithZIO[ApplicationService](_.list(apiCaller).mapC(_.toSpecAndMetadata))

  /**
   * Server logic for endpoint DELETE 'application'
   */
  private def deleteApplicationLogic(apiCaller: ApiCaller)(name: ResourceName): ZIO[ApplicationService, ErrorInfo, Boolean] =
    // The service's Boolean is passed through unchanged.
    ZIO
      .serviceWithZIO[ApplicationService](_.delete(apiCaller, name))
      .errorInfo

  /**
   * Server logic for endpoint UPSERT 'application'
   */
  private def upsertApplicationLogic(
                                      apiCaller: ApiCaller
                                    )(applicationMetadata: ApplicationMetadata, applicationSpec: ApplicationSpec): ZIO[ApplicationService, ErrorInfo, UpsertResult] =
    // The request pair is joined back into one Application before the service sees it.
    ZIO
      .serviceWithZIO[ApplicationService](_.upsert(apiCaller, Application.fromSpecAndMetadata(applicationMetadata, applicationSpec)))
      .errorInfo

  /**
   * Server logic for endpoint DRY UPSERT 'application'
   */
  private def dryUpsertApplicationLogic(
                                         apiCaller: ApiCaller
                                       )(applicationMetadata: ApplicationMetadata, applicationSpec: ApplicationSpec): ZIO[ApplicationService, ErrorInfo, UpsertResult] =
    // Matches the upsert logic except that the service's dryUpsert is called.
    ZIO
      .serviceWithZIO[ApplicationService](_.dryUpsert(apiCaller, Application.fromSpecAndMetadata(applicationMetadata, applicationSpec)))
      .errorInfo

  /**
   * The serverLogic arguments are positional: get, list, delete, upsert, dry upsert.
   */
  val endpoints = ApiV2Endpoints
    .kind(ResourceKind.Application)
    .version(V1)
    .metadata(ApplicationMetadata(ResourceName.unsafe("my-application")))
    .spec(ApplicationSpec(title = "My Application", description = None, topicPolicyRef = "me"))
    .requirePermissions(Set(PlatformPermission.PlatformTaasUser))
    .serverLogic(getApplicationLogic, listApplicationLogic, deleteApplicationLogic, upsertApplicationLogic, dryUpsertApplicationLogic)
