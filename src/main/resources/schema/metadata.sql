-- Tables of the metadata part of the program; every statement only creates what is missing.

-- The labels of topics, subjects and connectors (a JSON object), one row per labelled resource.
CREATE TABLE IF NOT EXISTS topic_labels (
  organization_id int, cluster_id uuid, cluster_slug text NOT NULL, name text, labels jsonb NOT NULL,
  PRIMARY KEY (organization_id, cluster_id, name)
);
CREATE TABLE IF NOT EXISTS subject_labels (
  organization_id int, cluster_slug text, cluster_id uuid NOT NULL, name text, labels jsonb NOT NULL,
  PRIMARY KEY (organization_id, cluster_slug, name)
);
CREATE TABLE IF NOT EXISTS connector_labels (
  organization_id int, cluster_slug text, connect_id uuid, cluster_id uuid NOT NULL, connect_slug text NOT NULL, name text,
  labels jsonb NOT NULL,
  PRIMARY KEY (organization_id, cluster_slug, connect_id, name)
);
