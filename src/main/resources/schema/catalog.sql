-- Tables of the catalog part of the program; every statement only creates what is missing.

-- Each topic of each cluster as the indexer last saw it: its labels (its own and its owner's), partitions,
-- replication factor, dynamic configs (a JSON object), size in bytes, retention in ms and value schema format.
CREATE TABLE IF NOT EXISTS catalog_topics (
  organization_id int, cluster_slug text, name text, labels jsonb NOT NULL, partitions int NOT NULL,
  replication_factor int NOT NULL, configs jsonb NOT NULL, topic_size bigint NOT NULL, retention_time bigint NOT NULL,
  schema_format text, PRIMARY KEY (organization_id, cluster_slug, name)
);
-- The display color of a label.
CREATE TABLE IF NOT EXISTS label_colors (label text PRIMARY KEY, color text NOT NULL);
