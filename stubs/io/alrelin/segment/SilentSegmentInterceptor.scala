package io.alrelin.segment

import io.alrelin.admin.api.common.SegmentInterceptorService
import zio.{ULayer, ZLayer}

/** Stand-in for the product-analytics interceptor that the catalog endpoints run with: it sends nothing anywhere. */
object SilentSegmentInterceptor extends SegmentInterceptorService:
  val layer: ULayer[SegmentInterceptorService] = ZLayer.succeed(this)
