/*
 * A String subtype for subject names, with an implicit conversion from a plain String.
 */
package io.alrelin.devtools.api.common.types.schemaregistry

import io.alrelin.core.domain.values.StringSubtype

object SubjectName extends StringSubtype:
  given Conversion[String, SubjectName] = wrap(_)
type SubjectName = SubjectName.Type
