package io.alrelin.core.domain.selfserve

import io.alrelin.core.domain.values.ResourceName
import io.circe.Codec
import sttp.tapir.Schema

/** An application of the self-serve, owned by a group (`owner` is the group slug), with the topic policy it refers to. */
final case class Application(
    name: ResourceName,
    title: String,
    description: Option[String],
    owner: String,
    topicPolicyRef: String
):
  def toRequest(groupId: Int): ApplicationRequest =
    ApplicationRequest(name, title, description, groupId, topicPolicyRef)

  def toSpecAndMetadata: (ApplicationMetadata, ApplicationSpec) =
    (ApplicationMetadata(name), ApplicationSpec(title, description, topicPolicyRef, owner))

object Application:
  def fromSpecAndMetadata(metadata: ApplicationMetadata, spec: ApplicationSpec): Application =
    Application(metadata.name, spec.title, spec.description, spec.owner, spec.topicPolicyRef)

final case class ApplicationMetadata(name: ResourceName) derives Codec.AsObject, Schema

final case class ApplicationSpec(title: String, description: Option[String], topicPolicyRef: String, owner: String = "")
    derives Codec.AsObject,
      Schema

/** What the application repository stores: the application with the id of its owner group. */
final case class ApplicationRequest(
    name: ResourceName,
    title: String,
    description: Option[String],
    ownerGroupId: Int,
    topicPolicyRef: String
)
