package io.alrelin.core.v3.repository

import io.alrelin.core.model.Permission
import io.circe.{Decoder, Encoder}
import sttp.tapir.Schema

/**
 * A role id as the public API writes it, for example "topicConsume". The per-resource kinds below narrow it to
 * the roles granted on one resource type; `unsafe` takes the id as is, without checking it fits that type.
 */
opaque type PublicRoleId <: Permission = Permission

object PublicRoleId:
  def unsafe(permission: Permission): PublicRoleId = permission

  given Ordering[PublicRoleId] = Ordering.by[PublicRoleId, String](_.value)
  given Encoder[PublicRoleId]  = Encoder.encodeString.contramap(_.value)
  given Decoder[PublicRoleId]  = Decoder.decodeString.map(Permission(_))
  given Schema[PublicRoleId]   = Schema.string

/** A role id granted on topics. */
opaque type PublicTopicRoleId <: PublicRoleId = Permission

object PublicTopicRoleId:
  def unsafe(permission: Permission): PublicTopicRoleId = permission

  given Ordering[PublicTopicRoleId] = Ordering.by[PublicTopicRoleId, String](_.value)
  given Encoder[PublicTopicRoleId]  = Encoder.encodeString.contramap(_.value)
  given Decoder[PublicTopicRoleId]  = Decoder.decodeString.map(Permission(_))
  given Schema[PublicTopicRoleId]   = Schema.string

/** A role id granted on consumer groups. */
opaque type PublicConsumerGroupRoleId <: PublicRoleId = Permission

object PublicConsumerGroupRoleId:
  def unsafe(permission: Permission): PublicConsumerGroupRoleId = permission

  given Ordering[PublicConsumerGroupRoleId] = Ordering.by[PublicConsumerGroupRoleId, String](_.value)
  given Encoder[PublicConsumerGroupRoleId]  = Encoder.encodeString.contramap(_.value)
  given Decoder[PublicConsumerGroupRoleId]  = Decoder.decodeString.map(Permission(_))
  given Schema[PublicConsumerGroupRoleId]   = Schema.string

/** A role id granted on schema registry subjects. */
opaque type PublicSubjectRoleId <: PublicRoleId = Permission

object PublicSubjectRoleId:
  def unsafe(permission: Permission): PublicSubjectRoleId = permission

  given Ordering[PublicSubjectRoleId] = Ordering.by[PublicSubjectRoleId, String](_.value)
  given Encoder[PublicSubjectRoleId]  = Encoder.encodeString.contramap(_.value)
  given Decoder[PublicSubjectRoleId]  = Decoder.decodeString.map(Permission(_))
  given Schema[PublicSubjectRoleId]   = Schema.string

/** A role id granted on Kafka Connect connectors. */
opaque type PublicKafkaConnectRoleId <: PublicRoleId = Permission

object PublicKafkaConnectRoleId:
  def unsafe(permission: Permission): PublicKafkaConnectRoleId = permission

  given Ordering[PublicKafkaConnectRoleId] = Ordering.by[PublicKafkaConnectRoleId, String](_.value)
  given Encoder[PublicKafkaConnectRoleId]  = Encoder.encodeString.contramap(_.value)
  given Decoder[PublicKafkaConnectRoleId]  = Decoder.decodeString.map(Permission(_))
  given Schema[PublicKafkaConnectRoleId]   = Schema.string
