/*
 * Wraps an Int as a distinct organization id type, with a default organization of id 1.
 */
package io.alrelin.core.domain.organization

import zio.prelude.Newtype

object OrganizationId extends Newtype[Int]:
  val defaultOrg: OrganizationId = OrganizationId(1)
type OrganizationId = OrganizationId.Type
