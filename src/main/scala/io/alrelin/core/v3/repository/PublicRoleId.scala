package io.alrelin.core.v3.repository

import io.alrelin.core.model.Permission
import io.circe.{Decoder, Encoder}
import sttp.tapir.Schema

/**
 * A role id as the public API writes it, for example "topicConsume". The per-resource kinds below narrow it to
 * the roles granted on one resource type; `unsafe` takes the id as is, without checking it fits that type.
 */
opaque type PublicRoleId <: Permission = Permission

/** What every role-id kind has: `unsafe`, an ordering by id, and the id as its JSON and schema. */
sealed abstract class RoleIdKind[R <: Permission](wrap: Permission => R):
  def unsafe(permission: Permission): R = wrap(permission)

  given Ordering[R] = Ordering.by[R, String](_.value)
  given Encoder[R]  = Encoder.encodeString.contramap(_.value)
  given Decoder[R]  = Decoder.decodeString.map(s => wrap(Permission(s)))
  given Schema[R]   = Schema.string

object PublicRoleId extends RoleIdKind[PublicRoleId](identity)

/** A role id granted on topics. */
opaque type PublicTopicRoleId <: PublicRoleId = Permission
object PublicTopicRoleId extends RoleIdKind[PublicTopicRoleId](identity)

/** A role id granted on consumer groups. */
opaque type PublicConsumerGroupRoleId <: PublicRoleId = Permission
object PublicConsumerGroupRoleId extends RoleIdKind[PublicConsumerGroupRoleId](identity)

/** A role id granted on schema registry subjects. */
opaque type PublicSubjectRoleId <: PublicRoleId = Permission
object PublicSubjectRoleId extends RoleIdKind[PublicSubjectRoleId](identity)

/** A role id granted on Kafka Connect connectors. */
opaque type PublicKafkaConnectRoleId <: PublicRoleId = Permission
object PublicKafkaConnectRoleId extends RoleIdKind[PublicKafkaConnectRoleId](identity)
