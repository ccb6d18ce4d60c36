/*
 * Wires the topic-policy REST endpoints to ApplicationPolicyService, with every handler fixed to
 * TopicKind except listing. Reads map stored policies back to metadata and spec pairs. Writes
 * flatten the spec's policy map into constraint models. Write and delete failures pass through
 * errorInfo, using the imported console error encoder.
 */
package io.alrelin.selfserve.api

import cats.data.NonEmptyList
import io.alrelin.admin.api.common.ApiV2Endpoints
import io.alrelin.admin.api.common.ConsoleErrorInfoEncoder.consoleErrorInfoEncoder
import io.alrelin.admin.api.common.ErrorInfoEncoder.ZIOErrInfoOps
import io.alrelin.admin.api.common.ResourceKind
import io.alrelin.admin.api.common.Version.V1
import io.alrelin.core.domain.selfserve.policy.ApplicationPolicy._
import io.alrelin.core.domain.selfserve.policy.ApplicationPolicyKind.TopicKind
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.selfserve.ApplicationPolicyService
import sttp.tapir.query
import zio.URIO
import zio.ZIO

/** The Topic Policy definition
  *  - Rest APIs specification as Tapir endpoints
  *  - Rest APIs implementation as ZIO Server
  */
object TopicPolicies {

  /**
   * The handlers are given to serverLogic curried in the order get, list, delete, upsert, dry-run
   * upsert, so swapping two handlers of the same shape would still compile. The optional
   * "app-instance" query value, None when absent, reaches listTopicPolicyLogic as appInstanceName.
   */
  val endpoints = ApiV2Endpoints
    .kind(ResourceKind.TopicPolicy)
    .version(V1)
    .metadata(
      ApplicationPolicyMetadata(ResourceName.unsafe("my-app-instance-prod"))
    )
    .spec(
      ApplicationPolicySpec(
        Map(
          "my-policy" -> PolicyConstraintDto.OneOf(
            required = Some(true),
            values = NonEmptyList.of("value1", "value2")
          )
        )
      )
    )
    .listExtra(query[Option[ResourceName]]("app-instance").description("Filter by application instance name"), None)
    .serverLogic(getTopicPolicyLogic)(listTopicPolicyLogic)(deleteTopicPolicyLogic)(upsertTopicPolicyLogic)(
      dryUpsertTopicPolicyLogic
    )

  private def getTopicPolicyLogic(
      caller: io.alrelin.core.domain.auth.ApiCaller
  )(
      name: ResourceName
  ): URIO[ApplicationPolicyService, Option[(ApplicationPolicyMetadata, ApplicationPolicySpec)]] =
    // A missing policy stays None rather than becoming an error, since URIO has no error channel.
    ZIO
      .serviceWithZIO[ApplicationPolicyService](_.findByName(caller, TopicKind, name))
      .map(_.map(p => p.toSpecAndMetadata))

  private def upsertTopicPolicyLogic(caller: io.alrelin.core.domain.auth.ApiCaller)(
      metadata: ApplicationPolicyMetadata,
      spec: ApplicationPolicySpec
  ) =
    // Each map key becomes the path of one model, so "my-policy" -> OneOf(...) turns into
    // toModel("my-policy", OneOf(...)); an empty map sends an empty list.
    ZIO
      .serviceWithZIO[ApplicationPolicyService](
        _.upsert(
          caller,
          metadata.name,
          TopicKind,
          spec.policies.toList.map { case (path, dto) => PolicyConstraintDto.toModel(path, dto) }
        )
      )
      .errorInfo

  /**
   * Builds the same model list as upsert but calls dryUpsert instead.
   */
  private def dryUpsertTopicPolicyLogic(caller: io.alrelin.core.domain.auth.ApiCaller)(
      metadata: ApplicationPolicyMetadata,
      spec: ApplicationPolicySpec
  ) =
    ZIO
      .serviceWithZIO[ApplicationPolicyService](
        _.dryUpsert(
          caller,
          metadata.name,
          TopicKind,
          spec.policies.toList.map { case (path, dto) => PolicyConstraintDto.toModel(path, dto) }
        )
      )
      .errorInfo

  /**
   * The delete is limited to TopicKind and to the caller, and its failures are encoded through
   * errorInfo.
   */
  private def deleteTopicPolicyLogic(
      caller: io.alrelin.core.domain.auth.ApiCaller
  )(name: ResourceName) =
    ZIO
      .serviceWithZIO[ApplicationPolicyService](_.deletePolicy(caller, TopicKind, name))
      .errorInfo

  private def listTopicPolicyLogic(
      caller: io.alrelin.core.domain.auth.ApiCaller
  )(
      appInstanceName: Option[ResourceName]
  ): URIO[ApplicationPolicyService, List[(ApplicationPolicyMetadata, ApplicationPolicySpec)]] =
    // Unlike the other handlers, list passes no TopicKind, only the caller and the optional
    // instance filter.
    ZIO
      .serviceWithZIO[ApplicationPolicyService](_.list(caller, appInstanceName))
      .map(_.map(_.toSpecAndMetadata))
}
