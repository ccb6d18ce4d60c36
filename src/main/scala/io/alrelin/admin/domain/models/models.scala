package io.alrelin.admin.domain.models

import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.circe.{Decoder, Encoder}
import sttp.tapir.Schema

enum UpsertResult:
  case Created, Updated, NotChanged

object UpsertResult:
  given Encoder[UpsertResult] = Encoder.encodeString.contramap(_.toString)
  given Decoder[UpsertResult] = Decoder.decodeString.emap(s => values.find(_.toString == s).toRight(s"Unknown result $s"))
  given Schema[UpsertResult]  = Schema.string

/** A group of users, identified in the API by its slug. */
final case class Group(id: Int, slug: String, organizationId: OrganizationId)

final case class User(email: Email)

/** A CA certificate that an organization trusts for its clusters. */
final case class Certificate(id: Int, organizationId: OrganizationId, pem: String)
