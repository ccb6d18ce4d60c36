package io.alrelin.signin

import io.alrelin.admin.repository.UserRepository
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.selfserve.ApplicationGroupService
import zio.{UIO, URLayer, ZIO, ZLayer}

/**
 * Stand-in for the sign-in of users (an identity provider and its login flow). It trusts the headers that an
 * authenticating proxy in front of the API sets on every request, after removing any the client sent:
 * `X-Forwarded-Email`, the signed-in user, and `X-Forwarded-Groups`, that user's groups in the identity provider,
 * comma-separated. A stored user becomes the caller in the default organization, and each sign-in hands the user's
 * groups to ApplicationGroupService.synchronizeExternalGroups; an unknown user is refused (None).
 */
final case class TrustedHeaderSignIn(users: UserRepository, groups: ApplicationGroupService):
  def signIn(email: String, externalGroups: Option[String]): UIO[Option[ApiCaller.User]] =
    users.findByEmail(email).orDie.flatMap(ZIO.foreach(_) { user =>
      val names = externalGroups.toList.flatMap(_.split(',')).map(_.trim).filter(_.nonEmpty)
      groups.synchronizeExternalGroups(email, names).orDie.as(ApiCaller.User(user.email, OrganizationId.defaultOrg))
    })

object TrustedHeaderSignIn:
  val layer: URLayer[UserRepository & ApplicationGroupService, TrustedHeaderSignIn] = ZLayer.fromFunction(TrustedHeaderSignIn(_, _))
