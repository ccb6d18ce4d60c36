package io.alrelin.admin.api.common

/** A service the catalog endpoints run with; the handlers of this program call none of its members. */
trait SegmentInterceptorService
