package io.alrelin.core.domain

import sttp.tapir.{query, EndpointInput, Validator}

/** Which page of a list to return: `page` counts from 1, `itemsPerPage` is the page size. */
final case class Pagination(page: Int, itemsPerPage: Int)

object Pagination:
  val DefaultPage: Int         = 1
  val DefaultItemsPerPage: Int = 20

  /** The optional query parameters "page" and "itemsPerPage"; a missing one takes its default, each must be at least 1. */
  val tapirQuery: EndpointInput[Pagination] =
    query[Int]("page")
      .default(DefaultPage)
      .validate(Validator.min(1))
      .description("The page to return, from 1")
      .and(
        query[Int]("itemsPerPage")
          .default(DefaultItemsPerPage)
          .validate(Validator.min(1))
          .description("The number of items per page")
      )
      .mapTo[Pagination]
