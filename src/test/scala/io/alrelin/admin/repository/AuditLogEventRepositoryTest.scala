/*
 * Checks that AuditLogEventRepository.logDelete records a wrapped delete that fails as a single
 * audit_log_events row with caller, action, name, outcome and failure message.
 */
package io.alrelin.admin.repository

import io.alrelin.common.db.Database
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.testkit.TestDb
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import zio.*

class AuditLogEventRepositoryTest:
  @Test def wrappedCallIsOneRowWithItsOutcome(): Unit =
    val caller = ApiCaller.User(Email("ann@example.com"), OrganizationId(1))
    // exit captures the "refused" failure, so the for-comprehension continues and reads the table
    // afterwards.
    val rows = TestDb.run(
      (for
        repo <- ZIO.service[AuditLogEventRepository]
        _    <- AuditLogEventRepository.logDelete(repo, caller, "app")(ZIO.fail("refused")).exit
        rows <- ZIO.serviceWithZIO[Database](_.transaction(Database.query(_, "SELECT caller_kind, caller, action, name, outcome, failure FROM audit_log_events")(rs => (1 to 6).map(rs.getString).toList)))
      yield rows).provide(TestDb.layer, AuditLogEventRepository.live)
    )
    // Each row's six columns are read as strings in select order.
    assertEquals(List(List("User", "ann@example.com", "Delete", "app", "Failure", "refused")), rows)
