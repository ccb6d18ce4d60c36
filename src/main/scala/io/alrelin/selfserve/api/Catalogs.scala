/*
 * Serves the self-serve data catalog over HTTP, pairing tapir endpoint descriptions with ZIO
 * handlers that take the caller's organization id and delegate to CatalogService. A catalog
 * listing decodes query parameters into a CatalogFilter, pagination and an optional sort order.
 * The service filters the topics, and the handler sorts them by name, converts them to
 * TopicResource and pages them into a CatalogList whose JSON carries a "kind" field. The stats and
 * labels handlers return service results directly, with stats failing as NotFound when the service
 * yields none. Only the listing is in endpoints; labels and stats are in internalEndpoints.
 */
package io.alrelin.selfserve.api

import enumeratum.{Enum, EnumEntry}
import io.alrelin.admin.api.common.*
import io.alrelin.admin.api.common.Resource
import io.alrelin.admin.api.common.Resource.TopicResource
import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.common.circe.CdkCirceTapir.jsonBody
import io.alrelin.common.utils.Page
import io.alrelin.core.domain
import io.alrelin.core.domain.Pagination
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.selfserve.*
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.devtools.api.common.types.cluster
import io.alrelin.selfserve.catalog.CatalogService
import io.alrelin.selfserve.catalog.CatalogService.{CatalogFilter, LabelInfo}
import sttp.model.QueryParams
import sttp.tapir.{Schema, *}
import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum
import sttp.tapir.ztapir.ZServerEndpoint
import zio.*
import zio.prelude.NonEmptySet
import io.circe.{Codec, Decoder, Encoder, Json}

object Catalogs {

  /**
   * Marks label filters in the query string; decoding strips it and encoding re-adds it, so both
   * directions depend on this one value.
   */
  private val AttributePrefix = "attr."

  final case class TopicCatalogStatsMetadata(name: io.alrelin.devtools.api.common.types.cluster.TopicName, cluster: domain.clusters.values.ClusterSlug)
      derives Schema,
        Codec.AsObject

  final case class TopicCatalogStatsSpec(
      producers: Int,
      consumers: Int,
      topicSize: Long,
      retentionTime: Long,
      schemaFormat: Option[SchemaFormat]
  ) derives Schema,
        Codec.AsObject

  type TopicCatalogStatsResource = Resource[TopicCatalogStatsMetadata, TopicCatalogStatsSpec, String, Version.V1.type]

  /**
   * These givens are brought into scope by the import after CatalogList, which the stats
   * endpoint's jsonBody relies on.
   */
  object TopicCatalogStatsResource {

    import io.circe.derivation.{Configuration, ConfiguredCodec}
    import Version.given

    given Schema[TopicCatalogStatsResource] = Schema.derived
    /**
     * Uses circe's default derivation Configuration.
     */
    given Codec[TopicCatalogStatsResource]  = ConfiguredCodec.derived(using Configuration.default)

    def apply(
        metadata: TopicCatalogStatsMetadata,
        spec: TopicCatalogStatsSpec
    ): TopicCatalogStatsResource =
      // Fixes the kind to "TopicCatalogStats" and the version to V1 for every stats resource.
      Resource.fromTuple((metadata, spec), "TopicCatalogStats", Version.V1)
  }

  final case class CatalogList(topics: Page[Resource.TopicResource])

  object CatalogList {
    /**
     * Encodes the wrapped page first, then deep-merges a top-level "kind": "DataCatalogList" into
     * that JSON object, so clients see the page fields plus the kind.
     */
    implicit val encoder: Encoder[CatalogList] =
      Encoder[Page[TopicResource]]
        .mapJson(_.deepMerge(Json.obj("kind" -> Json.fromString("DataCatalogList"))))
        .contramap(_.topics)
    /**
     * Reads the page back from the same JSON; the added kind field is not checked.
     */
    implicit val decoder: Decoder[CatalogList] = Decoder[Page[Resource.TopicResource]].map(CatalogList.apply)
    // the list is documented with the schema of the wrapped page
    implicit val tapirSchema: Schema[CatalogList] = Schema.derived[Page[Resource.TopicResource]].as[CatalogList]
  }

  import TopicCatalogStatsResource.given

  sealed trait Ord extends EnumEntry

  /**
   * Lowercase entries make the sort parameter accept "asc" and "desc"; the tapir codec comes from
   * TapirCodecEnumeratum.
   */
  object Ord extends Enum[Ord] with TapirCodecEnumeratum {
    case object ASC  extends Ord with EnumEntry.Lowercase
    case object DESC extends Ord with EnumEntry.Lowercase

    val values: IndexedSeq[Ord] = findValues
  }

  // query params prefixed with AttributePrefix carry the label filters
  private def filterQueryParams: EndpointInput.QueryParams[CatalogFilter] =
    // Decoding takes the first "fulltext" and "name" values. A name or cluster that fails
    // validation is dropped silently instead of rejecting the request. Every prefixed key with at
    // least one value becomes a label filter, so ?attr.env=prod&attr.env=dev yields "env" ->
    // {prod, dev}, and repeated values collapse in the NonEmptySet. The reverse mapping writes
    // each attribute back under its prefixed key.
    queryParams.map(params =>
      CatalogFilter(
        fulltext = params.get("fulltext"),
        name = params.get("name").flatMap(q => ResourceName.make(q).toOption),
        cluster =
          params
            .getMulti("cluster")
            .getOrElse(Seq.empty)
            .flatMap(q => ClusterSlug.make(q).toOption)
            .toSet,
        params.ps
          .filter(_._1.startsWith(AttributePrefix))
          .collect { case (k, v) if v.nonEmpty => (k.stripPrefix(AttributePrefix), NonEmptySet(v.head, v.tail*)) }
          .toMap
      )
    )((filters: CatalogFilter) =>
      val multiMap = List(
        "fulltext" -> filters.fulltext.toList,
        "name"     -> filters.name.toList,
        "cluster"  -> filters.cluster.toList
      ) ++ filters.attributesFilter.toSeq.map { case (k, v) => s"${AttributePrefix}$k" -> v.toSeq }
      QueryParams.apply(multiMap)
    )

  /**
   * The handler receives this endpoint's inputs as a (CatalogFilter, Pagination, Option[Ord])
   * tuple; the curl sample passes values in that same order.
   */
  def getCatalog = EndPoint.definition(
    endpoint.get
      .tag("catalog")
      .name("data-catalog")
      .description("Data catalog")
      .in("catalog")
      .in(filterQueryParams.and(Pagination.tapirQuery))
      .in(query[Option[Ord]]("sort"))
      .out(
        jsonBody[CatalogList].example(
          example.listOfTopics
        )
      )
      .errorOut(
        oneOf[ErrorInfo](
          EndPoint.internalServerError(),
          EndPoint.notAuthenticated(),
          EndPoint.notAllowed(),
          EndPoint.badRequest()
        )
      )
  ).withCurl((example.catalogFilter, Pagination(Pagination.DefaultPage, Pagination.DefaultItemsPerPage), Some(Ord.DESC)))

  /**
   * The two path captures reach the handler as (ClusterSlug, TopicName), cluster first.
   */
  def getCatalogStats = EndPoint.definition(
    endpoint.get
      .tag("catalog")
      .name("get-catalog-stats")
      .description("Get catalog stats")
      .in("catalog" / "clusters" / path[ClusterSlug] / "topics" / path[cluster.TopicName] / "stats")
      .out(
        jsonBody[TopicCatalogStatsResource].example(
          TopicCatalogStatsResource(
            metadata = TopicCatalogStatsMetadata(
              name = cluster.TopicName.unsafe("topic1"),
              cluster = ClusterSlug.unsafe("cluster1")
            ),
            spec =
              TopicCatalogStatsSpec(producers = 1, consumers = 1, topicSize = 1000L, retentionTime = 1000L, Some(SchemaFormat.AVRO))
          )
        )
      )
      .errorOut(
        oneOf[ErrorInfo](
          EndPoint.internalServerError(),
          EndPoint.notAuthenticated(),
          EndPoint.notAllowed(),
          EndPoint.badRequest()
        )
      )
  ).withCurl((ClusterSlug.unsafe("cluster1"), cluster.TopicName.unsafe("topic1")))

  def getAllLabels = EndPoint.definition(
    endpoint.get
      .tag("catalog")
      .name("get-all-catalog-labels")
      .description("Get all catalog labels")
      .in("catalog" / "labels")
      .out(
        jsonBody[List[LabelInfo]]
          .example(
            List(
              LabelInfo(label = "confidentiality", color = Some("#11aa22"), values = Set("C1", "C2", "C3"))
            )
          )
      )
      .errorOut(
        oneOf[ErrorInfo](
          EndPoint.internalServerError(),
          EndPoint.notAuthenticated(),
          EndPoint.notAllowed(),
          EndPoint.badRequest()
        )
      )
  ).withCurl(())

  /**
   * Services every handler here may need from the ZIO environment.
   */
  type Env = AuthenticationChecker & CatalogService & SegmentInterceptorService

  def listTopics[E <: Env]: ZServerEndpoint[E, Any] = getCatalog.withApiCaller(Some("public" / "self-serve" / "v1")) { apiCaller =>
    { case (filter, pagination, sort) =>
      for {
        filteredTopics <- ZIO.serviceWithZIO[CatalogService](_.listTopics(apiCaller.organizationId, filter))
        // With no sort parameter, the listing defaults to ascending order.
        ord          = sort.getOrElse(Ord.ASC)
        sortedTopics = ord match {
          case Ord.ASC  => filteredTopics.sortBy(_.name)
          // Descending order reuses the ascending sort and then reverses it, so topics with equal
          // names appear in the opposite relative order.
          case Ord.DESC => filteredTopics.sortBy(_.name).reverse
        }
        // Paging happens after sorting over the full filtered list, so page numbers follow the
        // sorted order.
        page = Page.build(sortedTopics.map(TopicResource.fromTopic), pagination.page, pagination.itemsPerPage)
      } yield CatalogList(page)
    }
  }

  /**
   * Unlike the listing, this handler passes no extra path prefix.
   */
  def allLabels[E <: Env]: ZServerEndpoint[E, Any] = getAllLabels.withApiCaller(None) { apiCaller => _ =>
    ZIO.serviceWithZIO[CatalogService](_.getAllLabels(apiCaller.organizationId))
  }

  /**
   * The stats service takes the topic before the cluster, so the tuple elements are swapped:
   * input._2 is the topic and input._1 the cluster.
   */
  def catalogTopicStats[E <: Env]: ZServerEndpoint[E, Any] = getCatalogStats.withApiCaller(None) { apiCaller => input =>
    ZIO
      .serviceWithZIO[CatalogService](
        _.getTopicStats(apiCaller.organizationId, input._2, input._1)
          .someOrFail(ErrorInfo.NotFound("No Stats for this topic"))
      )
  }

  /**
   * Public routes: only the catalog listing.
   */
  def endpoints[E <: Env]: List[ZServerEndpoint[E, Any]] =
    List(listTopics)

  /**
   * Routes kept out of the public list: labels and per-topic stats.
   */
  def internalEndpoints[E <: Env]: List[ZServerEndpoint[E, Any]] =
    List(allLabels, catalogTopicStats)

  /**
   * Sample values used only in the endpoint documentation and curl rendering.
   */
  private object example {
    val listOfTopics = CatalogList(
      Page(
        List(
          Topic(
            cluster.TopicName.unsafe("topic1"),
            ClusterSlug.unsafe("cluster1"),
            Map.empty,
            cluster.PartitionsCount.unsafe(3),
            cluster.ReplicationFactor.unsafe(3),
            Map(cluster.TopicConfigKey.unsafe("min.insync.replicas") -> cluster.TopicConfigValue.unsafe("3"))
          )
        ).map(TopicResource.fromTopic),
        page = 1,
        totalPages = 1,
        perPage = 1,
        totalElements = 1L
      )
    )

    val catalogFilter = CatalogFilter(
      Some("I'm searching for something in full text"),
      Some(ResourceName.unsafe("my-topic")),
      Set(ClusterSlug.unsafe("my-cluster")),
      Map("label1" -> NonEmptySet("value1"), "label2" -> NonEmptySet("value2"))
    )
  }

}
