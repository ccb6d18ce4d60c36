package io.alrelin.admin.repository

import io.alrelin.admin.domain.models.User
import zio.Task

/** Stores the users that have signed in. */
trait UserRepository:
  def findByEmail(email: String): Task[Option[User]]
