package io.alrelin.admin.repository

import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.organization.OrganizationId
import zio.UIO

/** Stores the API keys. */
trait TokenRepository:
  def findApplicationInstanceToken(organizationId: OrganizationId): UIO[List[ApiCaller.Token.ApplicationInstanceToken]]
